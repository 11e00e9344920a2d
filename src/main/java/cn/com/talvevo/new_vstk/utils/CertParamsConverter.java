/*
 * Turns certificate ID strings into CertParams objects that carry only the ID.
 */
package cn.com.talvevo.new_vstk.utils;

import cn.com.talvevo.new_vstk.Bean.CertParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 证书ID到证书参数的转换.
 */
public class CertParamsConverter {

    /**
     * 每个证书ID一个证书参数；配置了信封证书ID时追加一个，以便该证书所在服务器日后解开信封
     */
    public static CertParams[] String2CertParams(String[] certIds, String envelopCertId) {
        List<CertParams> list = new ArrayList<CertParams>();
        // Each ID is kept as given, in order and including duplicates; a null array throws
        // NullPointerException.
        for (String certId : certIds) {
            list.add(toCertParams(certId));
        }
        // For example, IDs a and b with envelope ID e give three params a, b and e; a null or
        // empty envelope ID gives two.
        if (!ParamValidater.isNull(envelopCertId)) {
            list.add(toCertParams(envelopCertId));
        }
        return list.toArray(new CertParams[list.size()]);
    }

    private static CertParams toCertParams(String certId) {
        CertParams certParams = new CertParams();
        certParams.setCertId(certId);
        return certParams;
    }
}
