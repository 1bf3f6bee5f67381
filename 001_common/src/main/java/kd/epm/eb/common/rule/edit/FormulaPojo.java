/*
 * Holds one formula piece for the rule editor as a serializable bean: identifiers, type and value
 * strings, and links to other formulas. Through subFormulaPojoList and childFormulaPojo a formula
 * can form a tree. Every accessor reads or writes a field directly, and getters hand back the
 * stored lists themselves, so changes made through a returned list show up in this object.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

/**
 * 公式pojo
 */
public class FormulaPojo implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable after compatible field changes.
	 * Java serialization also writes the linked lists and formulas, so a non-serializable element
	 * makes writing fail with NotSerializableException.
	 */
	private static final long serialVersionUID = -1L;

	private String uuidString;
	// 成员id
	private String idString;
	//参考单元格第一次加载时的id
	private String mainMemberIdString;
	private String typeString;
	/**
	 * Primitive flag, false until set; JavaBeans naming turns isNewFun() and setNewFun into a
	 * property called newFun.
	 */
	private boolean isNewFun = false;
	private String toolEnumKeyString;

	private String valueString;
	private String numberString;
	private String keyString;
	private List<FormulaMembPojo> notMainMemberList;
	//是否需要依赖关系
	private Boolean needDependBoolean;
	private String callbackMethodNameString;
	//空格拆分
	private List<FormulaPojo> subFormulaPojoList;
	/**
	 * One nested formula beside the list above; nothing here stops a formula from reaching itself
	 * through these links, so recursive walks over them need a guard on cyclic input.
	 */
	private FormulaPojo childFormulaPojo;
	private List<String> individualDimensionNumberStringList;

	public List<String> getIndividualDimensionNumberStringList() {
		return individualDimensionNumberStringList;
	}

	public void setIndividualDimensionNumberStringList(List<String> individualDimensionNumberStringList) {
		this.individualDimensionNumberStringList = individualDimensionNumberStringList;
	}

	public void setUuidString(String uuidString) {
		this.uuidString = uuidString;
	}
	public String getUuidString() {
		return uuidString;
	}
	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

	public String getMainMemberIdString() {
		return mainMemberIdString;
	}

	public void setMainMemberIdString(String mainMemberIdString) {
		this.mainMemberIdString = mainMemberIdString;
	}

	public String getTypeString() {
		return typeString;
	}

	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}

	public boolean isNewFun() {
		return isNewFun;
	}

	public void setNewFun(boolean newFun) {
		isNewFun = newFun;
	}

	public String getToolEnumKeyString() {
		return toolEnumKeyString;
	}

	public void setToolEnumKeyString(String toolEnumKeyString) {
		this.toolEnumKeyString = toolEnumKeyString;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public String getNumberString() {
		return numberString;
	}

	public void setNumberString(String numberString) {
		this.numberString = numberString;
	}

	public String getKeyString() {
		return keyString;
	}

	public void setKeyString(String keyString) {
		this.keyString = keyString;
	}

	public List<FormulaMembPojo> getNotMainMemberList() {
		return notMainMemberList;
	}

	public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
		this.notMainMemberList = notMainMemberList;
	}

	public String getCallbackMethodNameString() {
		return callbackMethodNameString;
	}

	public void setCallbackMethodNameString(String callbackMethodNameString) {
		this.callbackMethodNameString = callbackMethodNameString;
	}

	public List<FormulaPojo> getSubFormulaPojoList() {
		return subFormulaPojoList;
	}

	public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
		this.subFormulaPojoList = subFormulaPojoList;
	}

	/**
	 * Boxed, so null is a third state besides true and false; unboxing it while unset throws
	 * NullPointerException.
	 */
	public Boolean getNeedDependBoolean() {
		return needDependBoolean;
	}

	public void setNeedDependBoolean(Boolean needDependBoolean) {
		this.needDependBoolean = needDependBoolean;
	}

	public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
		this.childFormulaPojo = childFormulaPojo;
	}
	public FormulaPojo getChildFormulaPojo() {
		return this.childFormulaPojo;
	}
}
