/*
 * Wraps each request so its body can be read more than once. The first getInputStream call drains
 * the container stream into a byte array, and every later call returns a fresh stream over those
 * bytes. Mapped to the limiting interceptor's URLs, it lets the interceptor read the body for a
 * key and the handler read it again.
 */
package wang.ramboll.extend.request.limit.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * @description: 使请求体可以重复读取的过滤器，REQUEST_BODY模式下拦截器读过请求体后controller仍可读取
 */
public class RequestFrequencyLimitBodyFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // The wrapper, not the original request, travels down the chain, so every later reader
        // shares its cache.
        filterChain.doFilter(new RepeatableBodyRequestWrapper(request), response);
    }

    /**
     * 首次读取时缓存请求体，之后每次读取都从头开始；不读取请求体时（如表单参数）原请求不受影响
     */
    private static class RepeatableBodyRequestWrapper extends HttpServletRequestWrapper {

        private byte[] body;

        RepeatableBodyRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            if (body == null) {
                // Filled lazily, so a request whose body is never read keeps its stream untouched;
                // once filled, the container stream is exhausted and only the cache serves reads.
                body = StreamUtils.copyToByteArray(super.getInputStream());
            }
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // For a byte-array stream this is true once every cached byte has been read,
                    // and at once for an empty body.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) {
                    return in.read(b, off, len);
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            String encoding = getCharacterEncoding();
            // Decodes the cached stream too, so getReader and getInputStream see the same bytes;
            // with no declared encoding it falls back to ISO-8859-1.
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
        }
    }
}
