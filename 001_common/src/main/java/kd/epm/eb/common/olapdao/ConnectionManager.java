/*
 * Builds and opens HTTP connections to a Shrek OLAP server, reached through a single lazily
 * created instance. The server host, port and encrypted credentials come from one of two places:
 * an epm_datasource record found by the model's data source id, or the data source fields of an
 * epm_model record found by model number. Either way the values end in the four-argument
 * getConnection, which builds the connection string, optionally binds a cube and decrypts the
 * credentials. openConnection and getConnection(String, String) return an opened connection, while
 * getConnection(Model, Dataset) and getEmptyConnection return one not yet opened. tryOlapConnect
 * and getOlapConnectCount close their own connections through ShrekOlapUtils.close.
 */
package kd.epm.eb.common.olapdao;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.EncryptUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于管理Olp Connection的获取
 */
public class ConnectionManager {
    /**
     * Written to only when a data source lookup finds no record, just before the exception is
     * thrown.
     */
    private static final Log log = LogFactory.getLog(ConnectionManager.class);

    /**
     * Holder class: the JVM creates the instance on the first call to getInstance, and class
     * initialization makes that creation happen once even when threads race.
     */
    private static final class InnerClass{
        private static final ConnectionManager instance = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private ConnectionManager(){}

    /**
     * 打开跟olap的连接
     * @param ds
     * @param cubeNumber
     * @return
     */
    public OlapConnection openConnection(ShrekDataSource ds, String cubeNumber){
        // The URL is the fixed services path on the data source's host and port, and the
        // credentials are still encrypted here.
        OlapConnection conn = getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
        // Opened here, unlike the four-argument getConnection, which hands back a connection that
        // is not yet open.
        conn.Open();
        return conn;
    }

    /**
     * 打开跟olap的连接
     * @param modelNumber
     * @param cubeNumber
     * @return
     */
    public OlapConnection getConnection(String modelNumber, String cubeNumber){
        // Throws KDBizException when no model has this number, so no connection is attempted.
        ShrekDataSource ds = getDataSource(modelNumber);
        return openConnection(ds, cubeNumber);
    }

    public OlapConnection getConnection(Model model, Dataset dataset) {
        //通过模型的datasourceId 确定服务器
        ShrekDataSource ds = getDataSource(model);
        // Models built by EB take the cube number from the model itself, and all others take it
        // from the dataset.
        String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
        // Returned without calling Open, so the caller must open it before use.
        return getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
    }

    /**
     * A null cube number skips setInitialCatalog, so the connection is not bound to any cube, and
     * it is returned unopened.
     */
    public OlapConnection getEmptyConnection(Model model) {
        ShrekDataSource ds = getDataSource(model);
        return getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), null);
    }

    public OlapConnection getConnection(String dataSource, String userName, String password, String cubeNumber) {
        OlapConnectionStringBuilder builder = new OlapConnectionStringBuilder();
        builder.setProvider("kingdee.olap.Shrek");
        builder.setDataSource(dataSource);
        builder.setTimeout(10000);
        // A null, empty or whitespace-only cube number leaves the initial catalog unset.
        if (StringUtils.isNotBlank(cubeNumber)) {
            builder.setInitialCatalog(cubeNumber);
        }
        OlapConnection conn = new OlapConnection(builder.toString());

        //解密用户名和密码后设置到连接上
        conn.setUserName(EncryptUtils.aesDecrypt(userName));
        conn.setPassword(EncryptUtils.aesDecrypt(password));
        return conn;
    }

    /**
     * Checks reachability by opening a connection and sending a create-cube command named
     * olapTestCube. Any exception from building, opening or the command gives false.
     */
    public boolean tryOlapConnect(String dataSource, String userName, String password) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setAction(CommandTypes.create);
        cmd.setName("olapTestCube");
        boolean isSuccess = true;
        OlapConnection conn = null;
        try {
            conn = getConnection(dataSource, userName, password, null);
            conn.Open();

            // true needs both Open and this command to finish without throwing.
            new OlapCommand(conn,cmd).executeNonQuery();
        } catch (Exception e) {
            isSuccess = false;
            return isSuccess;
        } finally {
            // Runs on success and on failure, including after the early return in the catch.
            ShrekOlapUtils.close(conn);
        }
        return isSuccess;
    }
    /**
     * Returns the server's cube count. Exceptions reach the caller, but the finally block still
     * closes the connection.
     */
    public int getOlapConnectCount(String dataSource, String userName, String password) {

        OlapConnection conn = null;
        try {
            conn = getConnection(dataSource, userName, password, null);
            conn.Open();
            return FunctionCommandInfo.getCubeCount(conn);
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
    public ShrekDataSource getDataSource(Model model) {
        String select = "id, number, name, serveraddress, port, username, password";
        QFilter filter = new QFilter("id", "=", model.getDataSourceId());
        // Read through the cache by data source id, unlike the number lookup below, which calls
        // loadSingle.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache("epm_datasource", select, new QFilter[]{filter});
        if (dataSource != null) {
            return new ShrekDataSource(dataSource.getString("serveraddress"), dataSource.getString("port"), dataSource.getString("username"), dataSource.getString("password"));
        }else{
            //错误的数据源从这里出去
            log.warn("error-datasource:" + model.getCubeNumber() + ",datasourceId="+model.getDataSourceId());
            throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务", "ConnectionManager_0", "epm-eb-common", new Object[0]));
        }
    }

    public ShrekDataSource getDataSource(String modelNumber){
        QFilter filter = new QFilter("number", "=", modelNumber);
        String select = "datasource.serveraddress, datasource.port, datasource.username, datasource.password";
        // The dotted fields read the model's referenced data source record in the same query.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle("epm_model", select, new QFilter[]{filter});
        if (dataSource != null) {
            return new ShrekDataSource(dataSource.getString("datasource.serveraddress"), dataSource.getString("datasource.port"), dataSource.getString("datasource.username"), dataSource.getString("datasource.password"));
        }else{
            //错误的数据源从这里出去
            log.warn("error-datasource:" + modelNumber);
            throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务", "ConnectionManager_0", "epm-eb-common", new Object[0]));
        }
    }
}
