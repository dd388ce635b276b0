/*
 * Stand-in for the host platform's IParameterHelperService.
 */
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
