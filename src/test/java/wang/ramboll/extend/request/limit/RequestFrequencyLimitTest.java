/*
 * Tests the limiting interceptor against a fake work that counts per key until cancelLimit, the
 * annotation scanner against the nested controllers, and the body filter through MockMvc. Each
 * test gets a fresh instance, so held, keys and maxNums start empty. keys and maxNums record every
 * work call in order, letting assertions count calls and read the requested limit. The nested
 * controllers supply a class-level annotation, method-level overrides, an unannotated method and
 * an unannotated controller.
 */
package wang.ramboll.extend.request.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;

import wang.ramboll.extend.request.limit.annotation.RequestFrequencyLimit;
import wang.ramboll.extend.request.limit.enums.RequestFrequencyLimitMode;
import wang.ramboll.extend.request.limit.filter.RequestFrequencyLimitBodyFilter;
import wang.ramboll.extend.request.limit.interceptor.RequestFrequencyLimitInterceptor;
import wang.ramboll.extend.request.limit.interceptor.RequestFrequencyLimitWork;
import wang.ramboll.extend.request.limit.wrapper.LimitReturnObjWrapper;

class RequestFrequencyLimitTest {

    /**
     * The class-level annotation with maxTimes 2 covers methods lacking their own, while list and
     * save use their own.
     */
    @RestController
    @RequestMapping("/user/")
    @RequestFrequencyLimit(maxTimes = 2, limitMode = RequestFrequencyLimitMode.URI)
    public static class UserController {
        /**
         * Selects every mode, each reading one named request part, so changing any single part of
         * a request gives a different key.
         */
        @RequestMapping("list")
        @RequestFrequencyLimit(limitMode = {RequestFrequencyLimitMode.URI, RequestFrequencyLimitMode.REQUEST_BODY,
                RequestFrequencyLimitMode.REQUEST_PARAM, RequestFrequencyLimitMode.REQUEST_HEADER,
                RequestFrequencyLimitMode.REQUEST_ATTRIBUTE})
        public Map<String, Object> list(@RequestBody Map<String, Object> body, @RequestParam("user_id") String userId,
                                        @RequestHeader("X-Token") String token, @RequestAttribute("uid") String uid) {
            return body;
        }

        @RequestMapping("plain")
        public void plain() {
        }

        @PostMapping("save")
        @RequestFrequencyLimit
        public void save() {
        }
    }

    @RestController
    public static class OpenController {
        @RequestMapping("/open")
        public void open() {
        }
    }

    /**
     * Holds at most maxNum of a key until cancelLimit, and records every key and maxNum it is asked for.
     */
    private final Map<String, Long> held = new HashMap<>();
    private final List<String> keys = new ArrayList<>();
    private final List<Long> maxNums = new ArrayList<>();
    private final RequestFrequencyLimitInterceptor interceptor = new RequestFrequencyLimitInterceptor(new RequestFrequencyLimitWork() {
        @Override
        public boolean work(String key, long delay, long maxNum) {
            keys.add(key);
            maxNums.add(maxNum);
            // merge counts every call, refused ones too: with maxNum 1 the first call makes 1 and
            // passes, the second makes 2 and fails, and only cancelLimit clears the key.
            return held.merge(key, 1L, Long::sum) <= maxNum;
        }

        @Override
        public void cancelLimit(String key, long maxNum) {
            held.remove(key);
        }
    }, new LimitReturnObjWrapper(Map.of("code", 429)));

    /**
     * Sets each part the list modes read: the body as UTF-8 bytes, and the parameter, header and
     * attribute under the names the handler binds.
     */
    private static MockHttpServletRequest request(String uri, String body, String userId, String token, String uid) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        request.addParameter("user_id", userId);
        request.addHeader("X-Token", token);
        request.setAttribute("uid", uid);
        return request;
    }

    private boolean preHandle(MockHttpServletRequest request, HandlerMethod handler) throws Exception {
        return interceptor.preHandle(request, new MockHttpServletResponse(), handler);
    }

    @Test
    void heldKeyIsRefusedUntilPostHandleAndEachSelectedPartMakesItsOwnKey() throws Exception {
        // Built by reflection over list's parameter types, so the interceptor reads list's own
        // annotation.
        HandlerMethod list = new HandlerMethod(new UserController(), "list", Map.class, String.class, String.class, String.class);
        MockHttpServletRequest first = request("/user/list", "{\"a\":1}", "1", "t", "u");
        assertTrue(interceptor.preHandle(first, new MockHttpServletResponse(), list));

        MockHttpServletResponse refused = new MockHttpServletResponse();
        // Identical to the first request while its key is still held, so the count reaches 2 over
        // the default limit of 1 and the call is refused.
        assertFalse(interceptor.preHandle(request("/user/list", "{\"a\":1}", "1", "t", "u"), refused, list));
        assertEquals("application/json;charset=UTF-8", refused.getContentType());
        // The refusal writes the wrapper's map as UTF-8 JSON instead of reaching the handler.
        assertEquals("{\"code\":429}", refused.getContentAsString());

        // URI, body, value-named param, value-named header, value-named attribute
        assertTrue(preHandle(request("/user/other", "{\"a\":1}", "1", "t", "u"), list));
        // Like the line above, each of these differs from the held request in one part only and
        // passes on its own fresh key.
        assertTrue(preHandle(request("/user/list", "{\"a\":2}", "1", "t", "u"), list));
        assertTrue(preHandle(request("/user/list", "{\"a\":1}", "2", "t", "u"), list));
        assertTrue(preHandle(request("/user/list", "{\"a\":1}", "1", "x", "u"), list));
        assertTrue(preHandle(request("/user/list", "{\"a\":1}", "1", "t", "v"), list));

        // postHandle leads to cancelLimit, which removes the first request's key, so the same
        // request passes again at count 1.
        interceptor.postHandle(first, new MockHttpServletResponse(), list, null);
        assertTrue(preHandle(request("/user/list", "{\"a\":1}", "1", "t", "u"), list));

        // OpenController has no annotation on class or method, so this passes without calling
        // work.
        assertTrue(preHandle(request("/open", "", "1", "t", "u"), new HandlerMethod(new OpenController(), "open")));
        // Eight work calls: seven on list before postHandle and one after; the open request adds
        // none.
        assertEquals(8, keys.size());
    }

    @Test
    void classAnnotationAppliesToMethodWithoutItsOwnAndMethodAnnotationWins() throws Exception {
        // plain has no annotation of its own, so the class one applies with maxTimes 2; for list
        // its own annotation wins with the default of 1.
        preHandle(request("/user/plain", "", "1", "t", "u"), new HandlerMethod(new UserController(), "plain"));
        preHandle(request("/user/list", "{}", "1", "t", "u"),
                new HandlerMethod(new UserController(), "list", Map.class, String.class, String.class, String.class));
        assertEquals(List.of(2L, 1L), maxNums);
    }

    @Test
    void scannerListsJoinedUrisOfLimitedMethods() throws Exception {
        // Only methods with their own annotation are listed, with the class mapping joined to the
        // method's; plain, limited only through its class, and OpenController are absent. Sorting
        // makes the check independent of scan order.
        assertEquals(List.of("/user/list", "/user/save"), RequestFrequencyLimitAnnotationScanner
                .scanRequestFrequencyLimitAnnotationMappingUrl(getClass().getPackageName()).stream().sorted().toList());
    }

    @Test
    void bodyFilterLetsTheHandlerReadTheBodyThatTheKeyWasBuiltFrom() throws Exception {
        String[] urls = RequestFrequencyLimitAnnotationScanner
                .scanRequestFrequencyLimitAnnotationMappingUrl(getClass().getPackageName()).toArray(new String[0]);
        // The filter and the interceptor are mapped to the same scanned URLs, as in the example
        // configuration.
        MockMvc mockMvc = MockMvcBuilders.standaloneSetup(new UserController())
                .addFilter(new RequestFrequencyLimitBodyFilter(), urls)
                .addMappedInterceptors(urls, interceptor)
                .build();
        // Two bodies differing only in whitespace; the handler echoes the parsed body in compact
        // form, showing it could still read the stream the interceptor had consumed.
        for (String body : List.of("{\"a\":[1,2]}", " { \"a\" : [ 1, 2 ] }\n")) {
            assertEquals("{\"a\":[1,2]}", mockMvc.perform(post("/user/list").contentType(MediaType.APPLICATION_JSON)
                    .content(body).param("user_id", "1").header("X-Token", "t").requestAttr("uid", "u"))
                    .andReturn().getResponse().getContentAsString());
        }
        // One work call per request; equal keys show these two bodies give the same body key, and
        // the second passes because the first was released after handling.
        assertEquals(2, keys.size());
        assertEquals(keys.get(0), keys.get(1));
    }
}
