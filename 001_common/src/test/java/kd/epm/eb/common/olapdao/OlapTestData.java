/*
 * Test fixtures for the OLAP connection tests. They write data source, model, dimension and member
 * rows into DataStore and encrypt credentials the way EncryptUtils.aesDecrypt expects. They also
 * send create commands that build cube metadata over an open OlapConnection.
 */
package kd.epm.eb.common.olapdao;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** Rows of epm_datasource / epm_model / dimensions / members, and cube metadata sent as plain commands. */
public final class OlapTestData {

    /**
     * Inverse of EncryptUtils.aesDecrypt: it uses the same AES/ECB/PKCS5Padding transformation and
     * UTF-8 key from eb.aes.key, and encodes the result as Base64. The property must be set,
     * because its value is used directly.
     */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(System.getProperty("eb.aes.key").getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static long model(String number, String reportType, String port) throws Exception {
        // The data source number comes from the port, e.g. port 18101 gives DS18101, and the row
        // stores encrypted admin and secret. The returned id is the model's, not the data
        // source's.
        long ds = DataStore.insert("epm_datasource", Map.of("number", "DS" + port, "serveraddress", "127.0.0.1",
                "port", port, "username", encrypt("admin"), "password", encrypt("secret"))).getLong("id");
        return DataStore.insert("epm_model", Map.of("number", number, "name", number, "reporttype", reportType,
                "datasource", ds)).getLong("id");
    }

    public static long dimension(long model, String number, int seq) {
        return DataStore.insert("epm_dimension", Map.of("number", number, "name", number, "model", model, "dseq", seq)).getLong("id");
    }

    /** A member under parent (0 for a root), with its aggregation sign and dataset. */
    public static long member(long model, long dim, String dimNumber, String number, long parent, String agg, long dataset) {
        // The member table is the member tree model of the system dimension with that number, so
        // dimNumber must be one that SysDimensionEnum knows.
        return DataStore.insert(SysDimensionEnum.getEnumByNumber(dimNumber).getMemberTreemodel(), Map.of("number", number,
                "name", number, "model", model, "dimension", dim, "parent", parent, "aggoprt", agg, "dataset", dataset)).getLong("id");
    }

    /** Cube with measure FMONEY and dimensions whose default member is "<dim>None". */
    public static void cube(OlapConnection conn, String cube, String... dims) {
        // The cube is created first, because the measure and each dimension name it as their
        // owner.
        run(conn, meta(MetadataTypes.Cube, cube, null));
        run(conn, meta(MetadataTypes.Measure, "FMONEY", cube));
        for (String dim : dims) {
            MetadataCommandInfo meta = meta(MetadataTypes.Dimension, dim, cube);
            meta.setDefaultMemberName(dim + "None");
            run(conn, meta);
        }
    }

    /** Creates stored members in a cube dimension. */
    public static void members(OlapConnection conn, String cube, String dim, String... members) {
        // All members go into one command owned by "cube.dim", e.g. cube C1 and dimension Entity
        // give C1.Entity, so they are created in a single call.
        MetadataCommandInfo meta = meta(MetadataTypes.Member, null, cube + "." + dim);
        for (String member : members) {
            meta.getItems().add(new MemberMetadataItem(member));
        }
        run(conn, meta);
    }

    private static MetadataCommandInfo meta(MetadataTypes type, String name, String owner) {
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setMetadataType(type);
        // Every command this class sends is a create action.
        meta.setAction(CommandTypes.create);
        meta.setName(name);
        meta.setOwnerUniqueName(owner);
        return meta;
    }

    private static void run(OlapConnection conn, MetadataCommandInfo meta) {
        new OlapCommand(conn, meta).executeNonQuery();
    }
}
