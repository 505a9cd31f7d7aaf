/*
 * Exercises the signed HTTP path end to end against the test server. The helper posts a form
 * through HttpHelper and records the callback's tag and body in a one-slot array. It then runs the
 * main looper until that slot is filled, checks that the tag came back unchanged and parses the
 * body as JSON. The single test registers an account, logs in with its password and then with a
 * wrong one, all on the same server state.
 */
package com.ixtalor.paysdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.ixtalor.paysdk.callback.HttpCallback;
import com.wellavan.jjzsgzj.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.xutils.common.Callback;

import java.util.HashMap;
import java.util.Map;

public class HttpHelperTest extends AppTestBase {

    /** Posts through HttpHelper (signed by RequestSigner) and waits for the callback's answer. */
    private JSONObject post(String url, Map<String, String> params, String tag) throws Exception {
        // A one-element array because the anonymous callback can only capture effectively final
        // locals; a non-null slot is what waitFor polls for.
        final String[] answer = new String[1];
        HttpHelper.post(url, new HttpCallback() {
            @Override
            public void onSuccess(String result, String t) {
                // The tag and the body are joined by the first '|', so the split below needs a tag
                // without '|'. For example "Login|{\"code\":1}" gives the tag "Login" and the body
                // {"code":1}.
                answer[0] = t + "|" + result;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex, String t) {
            }

            @Override
            public void onError(String result, String t) {
                // The "error " prefix means the body no longer starts with '{', so the JSON parse
                // at the end fails and an error reply ends the test.
                answer[0] = t + "|error " + result;
            }
        }, params, tag);
        waitFor(() -> answer[0] != null, tag);
        assertEquals(tag, answer[0].substring(0, answer[0].indexOf('|')));
        return new JSONObject(answer[0].substring(answer[0].indexOf('|') + 1));
    }

    @Test
    public void signedRequestsRegisterThenLogInOnlyWithThatPassword() throws Exception {
        startApp();
        Map<String, String> register = new HashMap<>();
        register.put("username", "signed01");
        register.put("password", "secret01");
        // The optional fields are sent empty rather than left out.
        register.put("mobile", "");
        register.put("sms_code", "");
        register.put("email", "");
        register.put("promote_id", "3011");
        register.put("promote_account", "ixtalor3011");
        assertEquals(1, post(ApiUrls.REGISTER, register, "Register").getInt("code"));

        Map<String, String> login = new HashMap<>();
        login.put("username", "signed01");
        login.put("password", "secret01");
        JSONObject ok = post(ApiUrls.LOGIN, login, "Login");
        assertEquals(1, ok.getInt("code"));
        assertFalse(ok.getJSONObject("data").getJSONObject("userInfo").getString("token").isEmpty());

        // The same map is reused with only the password changed, so the refusal can come only from
        // the wrong password.
        login.put("password", "wrong001");
        JSONObject refused = post(ApiUrls.LOGIN, login, "Login");
        assertNotEquals(1, refused.getInt("code"));
        assertFalse(refused.getString("msg").isEmpty());
    }
}
