/*
 * Answers metadata questions about an OLAP cube by running the queryMetadata function over a
 * connection and reading back a JSON array of names. Two shared, stateless instances expose this.
 * The metadata service asks for cube names, dimension names or a dimension's member names, and the
 * member service just forwards to it. Every lookup goes through queryNames, which lowercases the
 * returned names when asked. exist lowercases the probe the same way, so comparisons ignore case
 * only when lowerCase is true.
 */
package kd.epm.eb.common.shrek.service;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Shrek 元数据查询服务；lowerCase 时名称按小写返回和比较
 */
public class ShrekServiceFactory {

    public static final ShrekMetadataService SHREK_METADATA = new ShrekMetadataService();

    public static final ShrekMemberService SHREK_MEMBER = new ShrekMemberService();

    public static class ShrekMetadataService {

        /**
         * @return {"exist": "true"/"false"}
         */
        public Map<String, String> exitCube(OlapConnection conn, String cubeNumber, boolean lowerCase) {
            // Asks for Cube names, passing cubeNumber and a null dimension, then checks whether
            // cubeNumber is among them; e.g. names [Budget], cubeNumber "BUDGET" and lowerCase
            // true give {exist: true}.
            return exist(queryNames(conn, MetadataTypes.Cube, cubeNumber, null, lowerCase), cubeNumber, lowerCase);
        }

        /**
         * 立方体的维度；给定维度时为该维度的成员
         */
        public Set<String> getProperties(OlapConnection conn, String cubeNumber, String dimension, boolean lowerCase) {
            // A null or empty dimension asks for the cube's dimension names; any other value asks
            // for that dimension's member names.
            MetadataTypes type = dimension == null || dimension.isEmpty() ? MetadataTypes.Dimension : MetadataTypes.Member;
            return queryNames(conn, type, cubeNumber, dimension, lowerCase);
        }

        /**
         * @return {"exist": "true"/"false"}：立方体是否有该维度
         */
        public Map<String, String> getMetaData(OlapConnection conn, String cubeNumber, String dimension, boolean lowerCase) {
            // Lists the cube's dimensions, then looks up the given one; with lowerCase true a null
            // dimension throws NullPointerException in exist.
            return exist(getProperties(conn, cubeNumber, null, lowerCase), dimension, lowerCase);
        }
    }

    public static class ShrekMemberService {

        public Set<String> getAllMembers(OlapConnection conn, String cubeNumber, String dimension, boolean lowerCase) {
            return SHREK_METADATA.getProperties(conn, cubeNumber, dimension, lowerCase);
        }
    }

    private static Set<String> queryNames(OlapConnection conn, MetadataTypes type, String cubeNumber, String dimension,
                                          boolean lowerCase) {
        PropertyBag bag = new PropertyBag();
        bag.set("type", type.name());
        bag.set("cube", cubeNumber);
        bag.set("dimension", dimension);
        // type, cube and dimension go to the server in a PropertyBag; the reply's names entry is
        // read as JSON text.
        String names = new OlapCommand(conn, new FunctionCommandInfo("queryMetadata", bag)).executeFunction().get("names");
        // A LinkedHashSet keeps the server's order and drops names that become equal, e.g. Sales
        // and sales collapse into one sales when lowerCase is true.
        return JSON.parseArray(names, String.class).stream().map(name -> lowerCase ? name.toLowerCase() : name)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Map<String, String> exist(Set<String> names, String name, boolean lowerCase) {
        // The value is the text "true" or "false", not a Boolean, in a single-entry map that
        // cannot be changed.
        return Collections.singletonMap("exist", String.valueOf(names.contains(lowerCase ? name.toLowerCase() : name)));
    }
}
