// Stand-in for the sign-in service behind /oauth/token that WebStoreServlet calls on its own host:
// a plain token issuer. An authorization code or a refresh token gets new tokens; a missing
// parameter answers 400 with an error body.
package stubs.host;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OAuthTokenServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String grantType = request.getParameter("grant_type");
        List<String> required = "refresh_token".equals(grantType)
                ? List.of("refresh_token", "client_id", "client_secret")
                : List.of("grant_type", "code", "redirect_url", "client_id", "client_secret");
        response.setContentType("application/json");
        for (String parameter : required) {
            if (request.getParameter(parameter) == null || request.getParameter(parameter).isEmpty()) {
                response.setStatus(400);
                mapper.writeValue(response.getOutputStream(),
                        Map.of("error", "invalid_request", "error_description", "Missing parameter: " + parameter));
                return;
            }
        }
        mapper.writeValue(response.getOutputStream(), Map.of("access_token", UUID.randomUUID().toString(),
                "refresh_token", UUID.randomUUID().toString(), "expires_in", 3600));
    }
}
