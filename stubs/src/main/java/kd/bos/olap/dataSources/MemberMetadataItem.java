// Stand-in for the host platform's MemberMetadataItem: a member's storage type and child factors; set factors
// replace the member's factors on the server, repaired ones are merged into them.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.metadata.MemberStorageTypes;

public class MemberMetadataItem extends MetadataItem {

    MemberStorageTypes storageType = MemberStorageTypes.Stored;
    List<AggFactorMetadataItem> factors = new ArrayList<>();
    boolean repair;

    public MemberMetadataItem(String name) {
        super(name);
    }

    public void setStorageType(MemberStorageTypes storageType) {
        this.storageType = storageType;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
        repair = false;
    }

    public void repairFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
        repair = true;
    }
}
