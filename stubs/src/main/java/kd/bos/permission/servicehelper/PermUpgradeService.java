// Stand-in for the platform's base of permission upgrade services; it holds nothing the module calls.
package kd.bos.permission.servicehelper;

public class PermUpgradeService {
}
