// Stand-in for the Apple pass manager (another bundle, not part of this code): keeps the last
// balance shown on the pass of each card id, and generates a pass for a tenant and card id on a
// host request, handing it to its PassListeners.
//   GET  /passes/{cardId}                     -> {"cardId": ..., "balance": ...}
//   POST /passes/generate?tenant=T&cardId=C   -> generates the pass
package stubs.host;

import com.dorritro.cashless.nfc.apple.api.GeneratedPass;
import com.dorritro.cashless.nfc.apple.api.PassListener;
import com.dorritro.cashless.nfc.apple.api.PassManagerInterface;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassManagerStandIn extends HttpServlet implements PassManagerInterface {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(PassManagerStandIn.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final List<PassListener> listeners = new CopyOnWriteArrayList<>();

    public void addPassListener(PassListener listener) {
        listeners.add(listener);
    }

    @Override
    public void updatePassBalance(String cardId, double balance) {
        balances.put(cardId, balance);
        logger.info("Pass of card {} shows balance {}", cardId, balance);
    }

    public void generatePass(String tenant, String cardId) {
        GeneratedPass pass = new GeneratedPass() {
            @Override
            public String getTenant() {
                return tenant;
            }

            @Override
            public String getCardId() {
                return cardId;
            }
        };
        logger.info("Generated pass for card {} of tenant {}", cardId, tenant);
        listeners.forEach(listener -> listener.onGeneratedPass(pass));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String cardId = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("cardId", cardId);
        answer.put("balance", balances.get(cardId));
        response.setContentType("application/json");
        mapper.writeValue(response.getOutputStream(), answer);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String tenant = request.getParameter("tenant");
        String cardId = request.getParameter("cardId");
        if (!"/generate".equals(request.getPathInfo()) || tenant == null || cardId == null) {
            response.sendError(400, "POST /passes/generate?tenant=T&cardId=C");
            return;
        }
        generatePass(tenant, cardId);
    }
}
