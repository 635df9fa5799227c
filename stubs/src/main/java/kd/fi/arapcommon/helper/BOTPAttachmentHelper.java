// Replacement for the shared AR/AP library's attachment copy: the attachments (bos_attachment) of
// each saved target's source bills are copied to the target.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BOTPAttachmentHelper {

    public static void saveAttachments(String targetEntity, Map<DynamicObject, Set<Long>> convertResults, List<Object> successIds) {
        convertResults.forEach((target, sourceIds) -> {
            if (!successIds.contains(target.getPkValue())) {
                return;
            }
            for (DynamicObject source : BusinessDataServiceHelper.load("bos_attachment", null,
                    new QFilter[]{new QFilter("formid", "=", targetEntity), new QFilter("billid", "in", sourceIds)})) {
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                source.getValues().forEach(copy::set);
                copy.set("id", null);
                copy.set("billid", target.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{copy});
            }
        });
    }
}
