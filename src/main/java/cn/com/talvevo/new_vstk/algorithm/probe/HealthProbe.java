/*
 * Contract for reporting the server addresses currently judged available.
 */
package cn.com.talvevo.new_vstk.algorithm.probe;

import java.util.List;

/**
 * 服务器健康探测.
 */
public interface HealthProbe {

    List<String> getAvailableUrls();
}
