/*
 * Checks HttpResultFunc, which unwraps an HttpResult envelope. A SUCCESS code gives back the
 * envelope's data. Any other code throws an ApiException that carries that code and the message
 * matched to it.
 */
package com.veldalin.account;

import com.veldalin.global.http.ApiException;
import com.veldalin.global.http.HttpResultFunc;
import com.veldalin.global.model.HttpResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The API envelope: success gives the data, any other code an ApiException with that code. */
@RunWith(RobolectricTestRunner.class)
public class HttpResultFuncTest {

    /**
     * Every envelope carries the same "data" payload, so the cases differ only by their code.
     */
    private static HttpResult<String> result(int code) {
        HttpResult<String> result = new HttpResult<>();
        result.setCode(code);
        result.setData("data");
        return result;
    }

    @Test
    public void successGivesTheData() {
        assertEquals("data", new HttpResultFunc<String>().call(result(HttpResult.SUCCESS)));
    }

    @Test
    public void otherCodesThrowWithTheirCodeAndMessage() {
        // The two arrays are paired by index: code i must throw with messages[i].
        int[] codes = {40001, 40003, 40008, 40009, 0};
        String[] messages = {"签名过期", "用户不存在", "用户已存在", "账号或密码错误", "未知错误"};
        for (int i = 0; i < codes.length; i++) {
            try {
                new HttpResultFunc<String>().call(result(codes[i]));
                // Reached only if call returned normally, which for a non-success code fails the
                // test.
                fail("no exception for " + codes[i]);
            } catch (ApiException e) {
                assertEquals(codes[i], e.getCode());
                assertEquals(messages[i], e.getMessage());
            }
        }
        // A second exception is built after the first to show that each message is held per
        // instance, so a later construction cannot overwrite an earlier one's message.
        ApiException first = new ApiException(40009);
        new ApiException(40001);
        assertEquals("账号或密码错误", first.getMessage());   // each keeps its own message
    }
}
