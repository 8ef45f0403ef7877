/*
 * Matches the full request URL against the regular expression in the "domain" init parameter and,
 * on a match, sends the request to a target built from the "dir" init parameter. Targets starting
 * with "http:" or "https:" become a client redirect; any other target is forwarded inside the web
 * application.
 * A request attribute marks the request as rewritten, so when the forward re-enters this filter it
 * passes straight down the chain. init must run first, because doFilter reads the stored config.
 */
package com.cj.domain;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DomainFilter implements Filter {

    /**
     * Request attribute key. It holds the rewritten target and marks the request as already
     * handled.
     */
    private static final String DOMAIN_FILTER = "dmnfltrcj2008";

    private static final String DOMAIN = "domain";

    private static final String DIR = "dir";

    /**
     * Assigned in init and read by doFilter and getNewUri.
     */
    FilterConfig config = null;

    public void doFilter(final ServletRequest req,
            final ServletResponse resp, final FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // already rewritten once for this request
        if (request.getAttribute(DOMAIN_FILTER) != null) {
            chain.doFilter(request, response);
            return;
        }
        String uri = request.getRequestURL().toString();
        String domain = config.getInitParameter(DOMAIN);
        String dir = config.getInitParameter(DIR);
        if (dir == null) {
            dir = "";
        }
        if (domain == null) {
            throw new ServletException(
                    "DomainFilter: count not get init parameter " + DOMAIN);
        }
        // find() looks for the pattern anywhere in the URL, so a bare host such as "localhost:8080"
        // matches. A URL that holds no match falls through to the chain.
        Pattern p = Pattern.compile(domain);
        Matcher m = p.matcher(uri);
        if (m.find()) {
            String newUri = dir;
            // With no "$", the literal dir is used as a path prefix. Otherwise each $n is replaced
            // by group n, so "/sites/$1" with group 1 "blog" gives "/sites/blog".
            if (dir.indexOf("$") < 0) {
                newUri = getNewUri(uri, m.end(), dir);
            } else {
                // substitute $1, $2, ... with the matched groups
                if (m.groupCount() > 0) {
                    for (int i = 1; i <= m.groupCount(); i++) {
                        // quoteReplacement keeps any "$" or "\" in the captured text literal.
                        newUri = newUri.replaceAll("\\$" + i,
                                Matcher.quoteReplacement(m.group(i) == null ? "" : m.group(i)));
                    }
                }
            }
            // Set before dispatching so the re-entered filter sees it.
            request.setAttribute(DOMAIN_FILTER, newUri);
            if (newUri.startsWith("http:") || newUri.startsWith("https:")) {
                response.sendRedirect(newUri);
            } else {
                request.getRequestDispatcher(newUri).forward(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    private String getNewUri(String uri, int end, String dir) {
        String newUri = uri.substring(end);
        String tempDir = dir;
        if (!tempDir.endsWith("/")) {
            tempDir = tempDir + "/";
        }
        // A remainder of "/" becomes "", so dir "web" yields "web/" and not "web//".
        if (!newUri.startsWith(tempDir)) {
            if (newUri.equals("/")) {
                newUri = "";
            } else {
                if (newUri.startsWith("/")) {
                    newUri = newUri.substring(1);
                }
            }
            newUri = tempDir + newUri;
        }
        // append a trailing slash when the target is an existing directory
        String realPath = config.getServletContext().getRealPath(newUri);
        // getRealPath can return null, in which case no slash is added.
        if (realPath != null) {
            File file = new File(realPath);
            if (file != null && !newUri.endsWith("/") && file.exists()
                    && file.isDirectory()) {
                newUri = newUri + "/";
            }
        }
        return newUri;
    }

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
    }

    public void destroy() {
    }

}
