/*
 * Decides for each org whether its AP business bills (ap_busbill) in the current and previous
 * period already have vouchers that trace back to purchase-inbound sources. checkExistBusVoucher
 * reads each org's current period from ap_init and builds a booking-date window. It first looks
 * for vouchered bills sourced directly from im_purinbill or im_ospurinbill. Failing that, it
 * collects the source ids of vouchered adjustment bills and hands them to checkSourceBusBill,
 * which follows adjustment chains back through their source bills until it finds an inbound source
 * or runs out of ids.
 */
package kd.fi.ap.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.ApBusBillBusiness;
import kd.fi.arapcommon.helper.PeriodHelper;

import org.joda.time.DateTime;

public class BusVoucherCheckService {

    private static final Log logger = LogFactory.getLog(BusVoucherCheckService.class);

    private static final QFilter SCM_SOURCE_FILTER = new QFilter("sourcebilltype", "in", new String[]{"im_purinbill", "im_ospurinbill"});
    private static final QFilter ADJUST_FILTER = new QFilter("isadjust", "=", true);
    /**
     * Reads sourcebillid from the matching business bills and groups by it, so each source id
     * appears once.
     */
    private static final Function<QFilter, DataSet> FILTER_TO_DATASET_FUNCTION = filter -> {
        DataSet dataSet = QueryServiceHelper.queryDataSet("checkExistBusVoucher_getbus", "ap_busbill",
                "sourcebillid",
                filter.toArray(), "sourcebillid");
        return dataSet.groupBy(new String[]{"sourcebillid"}).finish();
    };

    public static Map<Long, Boolean> checkExistBusVoucher(Set<Long> orgIdSet) {
        logger.info("checkExistBusVoucher orgIdSet:{}", orgIdSet);
        Map<Long, Boolean> resultMap = new HashMap<>();
        if (orgIdSet == null || orgIdSet.isEmpty()) {
            return resultMap;
        }
        //set save result is false
        orgIdSet.forEach(orgId -> resultMap.put(orgId, false));
        QFilter qFilter = new QFilter("org.id", "in", orgIdSet);
        DynamicObject[] apSettings = BusinessDataServiceHelper.load("ap_init",
                "org,id,curperiod", qFilter.toArray());
        if (apSettings == null) {
            return resultMap;
        }

        Arrays.stream(apSettings).forEach(setting -> {
            long currentId = setting.getLong("curperiod.id");
            long orgId = setting.getLong("org.id");
            DynamicObject currentPeriod = PeriodHelper.getPeriodById(currentId);
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(currentId);
            //未初始化直接返回
            if (currentPeriod == null) {
                return;
            }
            logger.info("checkExistBusVoucher previousPeriod:{},orgId:{}", previousPeriod == null ? "NULL" : previousPeriod.getPkValue(), orgId);

            // The window runs from the previous period's begin date (the current period's if there
            // is none) up to, but not including, midnight after the current period's end, e.g. an
            // end date of Jan 31 gives bookdate < Feb 1 00:00.
            Date startDate = (previousPeriod == null ? currentPeriod : previousPeriod).getDate("begindate");
            Date endDate = new DateTime(currentPeriod.getDate("enddate")).plusDays(1).withMillisOfDay(0).toDate();
            QFilter billFilter = getExistVourcherQFilter(orgId, startDate, endDate);

            //check scm source
            billFilter = billFilter.and(SCM_SOURCE_FILTER);
            boolean existed = QueryServiceHelper.exists("ap_busbill", billFilter.toArray());
            logger.info("checkExistBusVoucher existed:{},orgId:{},currentId:{}", existed, orgId, currentId);
            if (existed) {
                resultMap.put(orgId, true);
                return;
            }

            // Only vouchered adjustment bills inside the window are followed to their sources.
            QFilter woffFilter = getExistVourcherQFilter(orgId, startDate, endDate).and(ADJUST_FILTER);
            Set<Long> sourceBusBillIds = getSourceBusBillIds(() -> FILTER_TO_DATASET_FUNCTION.apply(woffFilter));
            //set result
            resultMap.put(orgId, checkSourceBusBill(sourceBusBillIds));
        });
        logger.info("checkExistBusVoucher resultMap:{}", resultMap);
        return resultMap;
    }

    /**
     * Unlike the first level, these checks filter only by id, source type and the adjust flag,
     * with no date, org or voucher condition. Each level either finds an inbound-sourced bill
     * among the ids or recurses on the sources of the adjustment bills among them, and an empty
     * set ends the recursion with false.
     */
    public static boolean checkSourceBusBill(Set<Long> sourceIds) {
        if (sourceIds == null || sourceIds.isEmpty()) {
            return false;
        }
        QFilter billFilter = new QFilter("id", "in", sourceIds);

        //check scm source
        billFilter = billFilter.and(SCM_SOURCE_FILTER);
        boolean existed = QueryServiceHelper.exists("ap_busbill", billFilter.toArray());
        if (existed) {
            return true;
        }
        QFilter billFilter1 = new QFilter("id", "in", sourceIds).and(ADJUST_FILTER);
        Set<Long> sourceBusBillIds = getSourceBusBillIds(() -> FILTER_TO_DATASET_FUNCTION.apply(billFilter1));
        //set result
        return checkSourceBusBill(sourceBusBillIds);
    }

    private static Set<Long> getSourceBusBillIds(Supplier<DataSet> dataSetSupplier) {
        Set<Long> sourceBusBillIds = new HashSet<>();
        // The DataSet is closed by try-with-resources even if parsing a row fails.
        try (DataSet dataSet = dataSetSupplier.get()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String sourcebillid = row.getString("sourcebillid");
                // Source ids come back as strings and are parsed; a non-numeric value throws
                // NumberFormatException.
                sourceBusBillIds.add(Long.valueOf(sourcebillid));
            }
        }
        return sourceBusBillIds;
    }

    private static QFilter getExistVourcherQFilter(long orgId, Date startDate, Date endDate) {
        QFilter billFilter = getBaseFilter(orgId, startDate, endDate);
        //check  has voucher
        billFilter = billFilter.and("isvoucher", "=", true);
        return billFilter;
    }

    private static QFilter getBaseFilter(long orgId, Date startDate, Date endDate) {
        logger.info("checkExistBusVoucher startDate:{},endDate:{}", startDate, endDate);

        // The date range is half-open: bookdate >= start and < end. The bill types come from
        // ApBusBillBusiness.getBillTypes(true).
        QFilter billFilter = new QFilter("bookdate", ">=", startDate);
        billFilter = billFilter.and("bookdate", "<", endDate);

        //check billType
        billFilter = billFilter.and("billtype.number", "in", ApBusBillBusiness.getBillTypes(true));
        billFilter = billFilter.and("org.id", "=", orgId);
        return billFilter;
    }
}
