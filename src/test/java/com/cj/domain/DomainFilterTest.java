/*
 * Tests for DomainFilter that run init and doFilter against Mockito servlet mocks and check where
 * each request ends up: forwarded inside the app, redirected, or passed down the chain. The filter
 * helper stubs the domain and dir init parameters and the request URL. It records the path given
 * to getRequestDispatcher and returns it, so null means no forward happened. JUnit creates a new
 * instance for each test, so every test gets fresh mocks.
 */
package com.cj.domain;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DomainFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FilterConfig config = mock(FilterConfig.class);
    private final ServletContext context = mock(ServletContext.class);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final RequestDispatcher dispatcher = mock(RequestDispatcher.class);
    private final FilterChain chain = mock(FilterChain.class);

    /** Runs init and doFilter as the container does and returns the forward target, if any. */
    private String filter(final String domain, final String dir, final String url)
            throws Exception {
        when(config.getInitParameter("domain")).thenReturn(domain);
        when(config.getInitParameter("dir")).thenReturn(dir);
        when(config.getServletContext()).thenReturn(context);
        when(request.getRequestURL()).thenReturn(new StringBuffer(url));
        // A one-slot array lets the lambda store a value, since lambdas can only capture
        // effectively final locals.
        String[] target = new String[1];
        when(request.getRequestDispatcher(anyString())).thenAnswer(i -> {
            target[0] = i.getArgument(0);
            return dispatcher;
        });
        DomainFilter filter = new DomainFilter();
        filter.init(config);
        filter.doFilter(request, response, chain);
        return target[0];
    }

    @Test
    public void forwardsToLiteralDirPlusRemainder() throws Exception {
        assertEquals("/web/index.html",
                filter("localhost:8080", "/web", "http://localhost:8080/index.html"));
        verify(dispatcher).forward(request, response);
        // The filter is expected to mark the request with its forward target;
        // passesForwardedRequestDownTheChain relies on this mark.
        verify(request).setAttribute("dmnfltrcj2008", "/web/index.html");
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void remainderRules() throws Exception {
        // The root URL keeps its slash as "/web/", and a path already under "/web/" is not
        // prefixed a second time.
        assertEquals("/web/", filter("localhost:8080", "/web", "http://localhost:8080/"));
        assertEquals("/web/a.html",
                filter("localhost:8080", "/web/", "http://localhost:8080/web/a.html"));
        // The domain is a regular expression, so the escaped dot matches only a literal dot.
        assertEquals("/web/a.html",
                filter("localhost\\.test", "/web", "http://localhost.test/a.html"));
        tmp.newFolder("web", "sub");
        // Maps real paths onto the temporary folder so the filter can see that web/sub exists as a
        // directory.
        when(context.getRealPath(anyString()))
                .thenAnswer(i -> new File(tmp.getRoot(), i.getArgument(0)).getPath());
        // An existing directory gets a trailing slash, while the missing "none" path stays as it
        // is.
        assertEquals("/web/sub/", filter("localhost:8080", "/web", "http://localhost:8080/sub"));
        assertEquals("/web/none", filter("localhost:8080", "/web", "http://localhost:8080/none"));
    }

    @Test
    public void fillsGroupsIntoDir() throws Exception {
        // The pattern is matched against the full URL, and "$1" in dir is filled with the captured
        // "blog".
        assertEquals("/sites/blog/index.html", filter("^http://([a-z]+)\\.sites\\.test/",
                "/sites/$1/index.html", "http://blog.sites.test/x"));
        // An optional group that did not match fills "$1" with nothing, giving "/sites/".
        assertEquals("/sites/", filter("^http://(?:([a-z]+)\\.)?sites\\.test/", "/sites/$1",
                "http://sites.test/x"));
    }

    @Test
    public void redirectsHttpTarget() throws Exception {
        assertEquals(null, filter("old.test", "http://localhost:8080/web/", "http://old.test/a"));
        verify(response).sendRedirect("http://localhost:8080/web/a");
    }

    @Test
    public void passesUnmatchedRequestDownTheChain() throws Exception {
        assertEquals(null, filter("localhost:8080", "/web", "http://other.test/index.html"));
        verify(chain).doFilter(request, response);
    }

    @Test
    public void passesForwardedRequestDownTheChain() throws Exception {
        // An existing mark means the request was already forwarded, so it must go down the chain
        // and not be forwarded again.
        when(request.getAttribute("dmnfltrcj2008")).thenReturn("/web/index.html");
        assertEquals(null, filter("localhost:8080", "/web", "http://localhost:8080/index.html"));
        verify(chain).doFilter(request, response);
    }

    @Test(expected = ServletException.class)
    public void missingDomainIsServletException() throws Exception {
        filter(null, "/web", "http://localhost:8080/");
    }
}
