/*
 * Flattens a DynamicObject into rows that map requested dotted property paths to values. execute
 * expands each requested path into all of its prefixes, then walks the entity tree recursively
 * with one shared value buffer. It emits one row per element when a level has a collection
 * property, and a single row otherwise. For entities named gl_voucher it also gathers assist-group
 * objects and flex settings, then hands them to ObjectVoucherUtils to enrich the rows. A second
 * collection at the same level is reported in errorMessages, not thrown.
 */
package kd.epm.eb.common.utils.obj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class ObjectValueToMap {
	
	
	/**
	 * 	需要应用的属性名称
	 */
	private List<String> properties = new LinkedList<>();
	
	private List<String> getProperties(){
		return this.properties;
	}
	
	/**
	 * 	查询属性
	 */
	private Set<String> propKeys = Sets.newLinkedHashSet();
	
	private Set<String> getPropKeys() {
		return this.propKeys;
	}
	
	/**
	 * 是否凭证分录实体对象。
	 */
	private boolean isVoucher = false;
	
	private boolean isVoucher() {
		return this.isVoucher;
	}
	
	//凭证辅助项属性集合。
	private Map<Long, DynamicObject> assist = null;
	
	protected Map<Long, DynamicObject> getAssist(){
		
		if( this.assist == null ) {
			
			this.assist = Maps.newLinkedHashMap();
			
		}
		
		return this.assist;
	}

	private Set<String> flexProps = null;
	
	protected Set<String> getFlexProps(){
		
		if( this.flexProps == null ) {
			
			this.flexProps = Sets.newLinkedHashSet();
			
		}
		
		return flexProps;
		
	}
	
	private Map<String, DynamicObject> flexPropMap = null;

	protected Map<String, DynamicObject> getFlexPropMap(){
		
		if( this.flexPropMap == null ) {
			
			this.flexPropMap = Maps.newLinkedHashMap();
			
		}
		
		return flexPropMap;
		
	}
	
	/**
	 * Accumulates across execute calls; nothing in this class clears it.
	 */
	private List<String> errorMessages = new LinkedList<>();
	public List<String> getErrorMessage() {
		
		return errorMessages;
	}
	
	
	/**
	 * Null model, null props or an empty props array yields an empty list without touching state.
	 */
	public List<Map<String, Object>> execute(DynamicObject model, String[] props) {
		
		List<Map<String, Object>> propValues = new ArrayList<>();
		
		if( model == null || props == null || props.length == 0 ) {
			
			return propValues;
			
		}
		
		this.hasVoucher(model, props);
		
		this.initProps(props);
		
		this.flatten(model, propValues, new LinkedHashMap<>(), null, false);
		
		if( this.isVoucher() ) {
			
			ObjectVoucherUtils.get().getAssistData(propValues, 
					this.getFlexProps(),
					this.getFlexPropMap(),
					this.getAssist(), 
					getExtFlexProps(props, this.getFlexProps()));
			
		}
		return propValues;
		
	}
	
	/**
	 * Example: "entry.material.number" adds "entry", "entry.material" and "entry.material.number".
	 * Blank entries are skipped, and addSubProps drops repeats.
	 */
	private void initProps(String[] props) {
		
		this.getProperties().clear();
		this.getPropKeys().clear();
		for( String property : props ) {
			
			if( property == null || property.trim().length() == 0 ) {
				
				continue;
				
			}
			String subProps[] = property.trim().split("[.]");
			StringBuilder p = new StringBuilder(subProps[0]);
			this.addSubProps(p.toString());
			for( int j = 1; j < subProps.length; j += 1 ) {
				
				p.append(".").append(subProps[j].trim());
				
				this.addSubProps(p.toString());
				
			}
		}
		
	}
	
	private void addSubProps(String property) {
		if( this.getPropKeys().add(property) ) {
			
			getProperties().add(property);
			
		}
	}
	
	/**
	 * values is one mutable row buffer reused across the recursion. References recurse with
	 * isIgnoreCollection true, so collections found below a reference are never expanded into
	 * rows.
	 */
	private void flatten( DynamicObject model, List<Map<String, Object>> propValues,
			Map<String, Object> values, String preProp, boolean isIgnoreCollection ) {

		if(model == null){
			throw new NullPointerException(ResManager.loadKDString("业务对象为空","ObjectValueToMap_0", "epm-eb-common"));
		}

		if(values == null){
			throw new NullPointerException(ResManager.loadKDString("值对象集合为空。","ObjectFilter_2", "epm-eb-common"));
		}
		
		//clear
		this.clearObjectValueMap(values, preProp);
		IDataEntityProperty prop = null;
		String property;
		Object obj;
		String propName = null;
		String collProName = "";
		IDataEntityType dt = model.getDataEntityType();
		for( Iterator<IDataEntityProperty> iter = dt.getProperties().iterator(); iter.hasNext(); ) {
			
			prop = iter.next();
			if( prop == null 
					|| StringUtils.isEmpty(prop.getName()) ) {
				
				continue;
				
			}
			property = (StringUtils.isEmpty(preProp) ? "" : preProp + ".") +  prop.getName();
			if( this.isFilterProp(property) ) {
				
				continue;
				
			}
			
			try {
				
				obj = this.getObject(model, prop.getName(), property);
				if( obj instanceof DynamicObject ) {
					
					this.putValue(values, property, obj);
					this.flatten((DynamicObject) obj, propValues, values, property, true);
					
				}else if( obj instanceof DynamicObjectCollection ) {
					
					// The first collection property at this level is remembered and expanded after
					// the loop. Any later one only records an error naming both display names.
					if( propName == null ) {
						propName = prop.getName();
						if(model.getDynamicObjectType().getProperty(propName) != null) {
							collProName = model.getDynamicObjectType().getProperty(propName).getDisplayName().getLocaleValue();
						}
						continue;
					}
					String thisCollProName  ="";
					if(model.getDynamicObjectType().getProperty(prop.getName()) != null){
						thisCollProName  = model.getDynamicObjectType().getProperty(prop.getName()).getDisplayName().getLocaleValue();
					}
					errorMessages.add(ResManager.loadResFormat(
							"维度匹配规则中涉及业务单据“%1”与“%2”两个或以上集合类型的属性，请修改至同一集合类型的属性。",
							"ObjectFilter_3", "epm-eb-common",
							new Object[]{ collProName,thisCollProName}));
					
				}else if( obj instanceof OrmLocaleValue ) {
					
					this.putValue(values, property, ((OrmLocaleValue) obj).toString());
					
				}else if( obj != null ) {
					
					this.putValue(values, property, obj);
					
				}
			}catch (Exception ex) {
				
				// Any failure is rethrown as KDBizException carrying only the message.
				throw new KDBizException(ex.getMessage());
				
			}
		}
		//Put
		if( !isIgnoreCollection ){
			
			if(propName != null) {
				
				DynamicObject object = null;
				property = (StringUtils.isEmpty(preProp) ? "" : preProp + ".") +  propName;
				DynamicObjectCollection colls = (DynamicObjectCollection) model.get(propName);
				for(int i = 0, in = colls.size(); i < in; i += 1){
					
					object = colls.get(i);
					this.putValue(values, property, object);
					this.flatten(object, propValues, values, property, false);
					
				}
				
			}else {
				
				// Snapshots the buffer so that later overwrites do not change rows already
				// emitted. A path that got no value maps to null.
				Map<String, Object> newValues = new HashMap<>(this.getProperties().size());
				for(int i = 0; i < this.getProperties().size(); i += 1) {
					
					property = this.getProperties().get(i).trim();
					
					newValues.put(property, values.get(property));
					
				}
				propValues.add(newValues);
				
			}
			
		}
		
	}
	
	/**
	 * Only requested paths are stored; everything else read during the walk is dropped.
	 */
	private void putValue(Map<String, Object> values, String key, Object value) { 
		
		if( this.getPropKeys().contains(key) ) {
			values.put(key, value);
		}
		
	}
	
	private void clearObjectValueMap( Map<String, Object> values, String preProp ) {

		if( values == null ) {
			
			throw new NullPointerException(ResManager.loadKDString("值对象集合为空。","ObjectFilter_2", "epm-eb-common"));
			
		}
		
		if( StringUtils.isEmpty(preProp) ) {

			values.clear();
			
		}else {
			
			String key;
			String _preProp = preProp + ".";
			for(Iterator<String> iterator = values.keySet().iterator(); iterator.hasNext();) {
				
				key = iterator.next();
				if( key != null && key.startsWith(_preProp) ) {
					
					values.put(key, null);
					
				}
			}
		}
	}
	
	private boolean isFilterProp(String property) {
		
		return !this.getPropKeys().contains(property);
		
	}
	
	
	/**
	 * Sets the voucher flag from the entity name "gl_voucher". The flex keys extracted from props
	 * are then used to load their definitions into flexPropMap.
	 */
	private void hasVoucher(DynamicObject model, String[] props) {
		
		this.isVoucher = model.getDataEntityType() != null 
				&& model.getDataEntityType().getName().equals("gl_voucher");
		
		if( this.isVoucher() ) {
			
			String flexNumber;
			for( String prop : props ) {
					
				flexNumber = ObjectVoucherUtils.getFlexKey(prop);
				if( flexNumber != null ) {
					
					this.getFlexProps().add(flexNumber);
					
				}
			}
			
			if( !this.getFlexProps().isEmpty() ) {
				
				this.getFlexPropMap().putAll(
				ObjectVoucherUtils.getFlexProp(this.getFlexProps()));
				
			}
		}
	}

	private Object getObject(DynamicObject model, String property,
			String allProperty) {

		if( model == null || property == null || allProperty == null  ) {
			
			return null;
			
		}

		// Besides returning the value, records the assist-group object so getAssistData can use it
		// after flattening.
		if(this.isVoucher() && allProperty.equals("entries.assgrp")) {
			
			Object object = model.get(property);
			if( object instanceof DynamicObject ) {
				
				DynamicObject flexData = (DynamicObject) object;
				this.getAssist().put(flexData.getLong("id"), flexData);
				
			}
			return object;
			
		}
		
		return model.get(property);
		
	}

	/**
	 * Example: "entries.assgrp.f1.name" has index 15, leaving "f1.name". That yields flex key "f1"
	 * mapping "name" to the full path, but only if "f1" is in flexProps. Null is returned when
	 * props is empty or flexProps is null.
	 */
	private Map<String, Map<String, String>> getExtFlexProps(String[] props, Set<String> flexProps) {
		
		if( props != null && props.length != 0 && flexProps != null ) {
			
			Map<String, Map<String, String>> extFlexProps = Maps.newLinkedHashMap();
			
			Map<String, String> extProps;
			
			int index = "entries.assgrp".length() + 1;
			
			int tmpIndex;
			
			String flexNumber, flexProp, _prop;
			
			for( String prop : props ) {
				
				if( prop.startsWith("entries.assgrp") && prop.length() > index ) {
					
					_prop = prop.substring(index);
					tmpIndex = _prop.indexOf('.');
					if( tmpIndex > 0 ) {
						
						flexNumber = _prop.substring(0, tmpIndex);
						flexProp = _prop.substring(tmpIndex + 1);
						if( flexProps.contains(flexNumber) ) {
							extProps = extFlexProps.computeIfAbsent(flexNumber, 
									f-> Maps.newLinkedHashMap());
							extProps.put(flexProp, prop);
							
						}
					}
				}
			}
			
			return extFlexProps;
			
		}
		return null;
	}
}
