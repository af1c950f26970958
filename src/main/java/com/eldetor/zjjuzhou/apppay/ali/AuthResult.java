package com.eldetor.zjjuzhou.apppay.ali;

import java.util.Map;

/**
 * 支付宝 AuthTask.authV2 返回结果
 */
public class AuthResult {
    private String resultStatus;
    private String result;

    /**
     * @param removeBrackets 为 true 时去掉 result 中各字段值两侧的引号，如 auth_code="xx" 变为 auth_code=xx
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        if (removeBrackets && result != null) {
            result = result.replaceAll("=\"([^\"]*)\"", "=$1");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
