// Replacement for the shared AR/AP library's payment dimension helper. A payment dimension is an
// ap_paydimension object of the data store whose entry rows map, per bill entity, a dimension
// field to the bill field that carries it on detail entries (matfield) and on plan entries
// (planfield).
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayDimensionHelper {

    public static DimFieldMappingResult getDimFieldMapping(String entity, long dimensionId) {
        DimFieldMappingResult result = new DimFieldMappingResult();
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "ap_paydimension");
        if (dimension != null) {
            for (DynamicObject row : dimension.getDynamicObjectCollection("entry")) {
                if (entity.equals(row.getString("billentity"))) {
                    result.matEntryMapping.put(row.getString("dimfield"), row.getString("matfield"));
                    result.planEntryMapping.put(row.getString("dimfield"), row.getString("planfield"));
                }
            }
        }
        return result;
    }

    /** Dimension field -> bill field, for detail entries and for plan entries. */
    public static class DimFieldMappingResult {

        private final Map<String, String> matEntryMapping = new LinkedHashMap<>();

        private final Map<String, String> planEntryMapping = new LinkedHashMap<>();

        public Map<String, String> getMatEntryMapping() {
            return matEntryMapping;
        }

        public Map<String, String> getPlanEntryMapping() {
            return planEntryMapping;
        }
    }
}
