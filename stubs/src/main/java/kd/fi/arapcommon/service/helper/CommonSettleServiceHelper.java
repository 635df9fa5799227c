// Replacement for the shared AR/AP library's settle helper for payment dimensions: a bill's
// dimension is its paydimension reference; the fill methods copy the dimension values of the
// bills' entries (or heads) into the settle VOs of those bills, keyed by dimension id.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper.DimFieldMappingResult;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.vo.BillSettleVO;

public class CommonSettleServiceHelper {

    /** Takes the settle mutex on the bills inside the current transaction. */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean mutex) {
        ConcurrencyCtrlUtil.addCtrlInTX(entity, "settle", billIds, true);
    }

    public static Map<Long, Long> queryAllDimensionIds(String entity, Collection<?> billIds) {
        Map<Long, Long> dims = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,paydimension", new QFilter[]{new QFilter("id", "in", billIds)})) {
            if (row.getLong("paydimension") != 0) {
                dims.put(row.getLong("id"), row.getLong("paydimension"));
            }
        }
        return dims;
    }

    public static void fillDimensionValues(List<BillSettleVO> vos, DynamicObject[] bills, String entryKey, Map<String, String> fieldMapping,
                                           String entityName) {
        fill(vos, bills, entityName, entryKey, 0L, fieldMapping, true);
    }

    public static void fillMainDimensionValuesPerBill(List<BillSettleVO> vos, DynamicObject[] bills, String entity, int settleEntryParam,
                                                      Map<String, Map<Long, DimFieldMappingResult>> cache) {
        for (DynamicObject bill : bills) {
            long dimId = bill.getLong("paydimension.id");
            if (dimId != 0) {
                fillByParam(vos, new DynamicObject[]{bill}, entity, settleEntryParam, dimId, cache, true);
            }
        }
    }

    public static void fillAsstDimensionValuesForAllDims(List<BillSettleVO> vos, DynamicObject[] bills, String entity, String entryKey,
                                                         Collection<Long> dimIds, Map<String, Map<Long, DimFieldMappingResult>> cache) {
        for (Long dimId : dimIds) {
            fill(vos, bills, entity, entryKey, dimId, mapping(entity, dimId, cache).getMatEntryMapping(), false);
        }
    }

    public static void fillSelfDimensionValuesByUnionDims(List<BillSettleVO> vos, DynamicObject[] bills, String entity, int settleEntryParam,
                                                          Collection<Long> unionDimIds, Map<String, Map<Long, DimFieldMappingResult>> cache) {
        for (Long dimId : unionDimIds) {
            fillByParam(vos, bills, entity, settleEntryParam, dimId, cache, false);
        }
        for (DynamicObject bill : bills) {
            long own = bill.getLong("paydimension.id");
            vos.stream().filter(vo -> vo.getBillId() == bill.getLong("id") && own != 0).forEach(vo -> vo.setDimensionId(own));
        }
    }

    private static void fillByParam(List<BillSettleVO> vos, DynamicObject[] bills, String entity, int settleEntryParam, long dimId,
                                    Map<String, Map<Long, DimFieldMappingResult>> cache, boolean own) {
        DimFieldMappingResult mapping = mapping(entity, dimId, cache);
        fill(vos, bills, entity, settleEntryParam == 1 ? "detailentry" : "planentity", dimId,
                settleEntryParam == 1 ? mapping.getMatEntryMapping() : mapping.getPlanEntryMapping(), own);
    }

    private static DimFieldMappingResult mapping(String entity, long dimId, Map<String, Map<Long, DimFieldMappingResult>> cache) {
        Map<Long, DimFieldMappingResult> byDim = cache == null ? new HashMap<>() : cache.computeIfAbsent(entity, k -> new HashMap<>());
        return byDim.computeIfAbsent(dimId, id -> PayDimensionHelper.getDimFieldMapping(entity, id));
    }

    private static void fill(List<BillSettleVO> vos, DynamicObject[] bills, String entity, String entryKey, long dimId,
                             Map<String, String> fieldMapping, boolean own) {
        for (DynamicObject bill : bills) {
            String billEntity = bill.getDataEntityType().getName();
            if (entity != null && !entity.equals(billEntity)) {
                continue;
            }
            for (BillSettleVO vo : vos) {
                if (!billEntity.equals(vo.getEntity()) || vo.getBillId() != bill.getLong("id")) {
                    continue;
                }
                DynamicObject entry = bill.getDynamicObjectCollection(entryKey).stream()
                        .filter(e -> e.getLong("id") == vo.getEntryId()).findFirst().orElse(null);
                Map<String, Object> values = new LinkedHashMap<>();
                fieldMapping.forEach((dimField, field) -> values.put(dimField,
                        Values.plain(entry != null && entry.containsProperty(field) ? entry.get(field) : bill.get(field))));
                vo.getDimValues().put(dimId, values);
                if (own) {
                    vo.setDimensionId(dimId);
                }
            }
        }
    }
}
