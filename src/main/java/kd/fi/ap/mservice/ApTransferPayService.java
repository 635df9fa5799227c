package kd.fi.ap.mservice;

/**
 * 应付对外服务接口
 */
public interface ApTransferPayService {
}
