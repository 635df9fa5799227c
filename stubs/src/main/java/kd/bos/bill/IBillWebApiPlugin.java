// Stand-in for the platform's web-API plug-in contract.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
