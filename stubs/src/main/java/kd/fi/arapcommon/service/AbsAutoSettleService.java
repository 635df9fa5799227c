// Replacement for the shared AR/AP library's automatic settle base: the entry points the module
// implements and the settle lock taken on both sides.
package kd.fi.arapcommon.service;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbsAutoSettleService {

    public abstract void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException;

    public abstract void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException;

    public abstract void batchAutoSettle(DynamicObject[] objArr, boolean isMain, SettleSchemeVO scheme) throws KDBizException;

    public abstract void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme);

    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /** Locks the bills of both sides for settling in the current transaction. */
    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        for (DynamicObject[] bills : new DynamicObject[][]{mains, assts}) {
            Arrays.stream(bills).collect(Collectors.groupingBy(b -> b.getDataEntityType().getName(),
                    Collectors.mapping(b -> b.getLong("id"), Collectors.toSet())))
                    .forEach((entity, ids) -> ConcurrencyCtrlUtil.addCtrlInTX(entity, "settle", ids, true));
        }
    }
}
