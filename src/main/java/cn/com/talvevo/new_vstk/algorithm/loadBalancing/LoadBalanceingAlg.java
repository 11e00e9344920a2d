/*
 * Contract for picking one server address from an array, from a list, or from a list together with
 * a second array of addresses.
 */
package cn.com.talvevo.new_vstk.algorithm.loadBalancing;

import java.util.List;

/**
 * 负载均衡选址算法.
 */
public interface LoadBalanceingAlg {

    String getOne(String[] url);

    String getOne(List<String> url);

    String getOne(List<String> urls, String[] belongUrls);
}
