// Stand-in for the platform's attachment service: attachments are bos_attachment objects of the
// data store (formid, billid, panel, uid, name).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject a : DataStore.load("bos_attachment", new QFilter[]{new QFilter("formid", "=", formId),
                new QFilter("billid", "=", pk), new QFilter("panel", "=", attachKey)})) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", a.getString("uid"));
            // Each map here carries only uid and name, while the platform's attachment maps also
            // carry further keys such as url and size.
            attachment.put("name", a.getString("name"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
