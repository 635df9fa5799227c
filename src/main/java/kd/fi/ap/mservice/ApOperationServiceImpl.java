package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractOperationService;

/**
 * 应付操作顶层服务实现
 * 
 */
public class ApOperationServiceImpl extends AbstractOperationService implements ApOperationService {

}
