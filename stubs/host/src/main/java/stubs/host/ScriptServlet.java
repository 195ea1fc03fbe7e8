// Stand-in for the script server's script engine: runs the adapters and functions that the bundle
// registered, by name, for a tenant.
//   POST /navajo/adapter/{Name}?tenant=T&get=a,b(arg)  body: a JSON object of inputs, applied in
//        order through setters or public fields; answers the named outputs, read through getters
//        (a getter with one String argument as name(arg)) or public fields; a/b reads b of the
//        sub-object a, as a script reads $a/b.
//   POST /navajo/function/{Name}?tenant=T  body: a JSON array of operands; answers {"result": value}.
package stubs.host;

import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.expression.api.Function;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dexels.navajo.script.api.Mappable;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import navajoextension.AbstractCoreExtension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(ScriptServlet.class);

    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static final Map<Access.Status, Integer> STATUS_CODES = Map.of(Access.Status.BadRequest, 400,
            Access.Status.NotFound, 404, Access.Status.NotAcceptable, 406, Access.Status.ValidationError, 422,
            Access.Status.ServerError, 500);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Read before any parameter, so that a form content type does not turn the body into parameters.
        JsonNode body = mapper.readTree(request.getInputStream());
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().split("/");
        Class<?> type = path.length == 3 ? AbstractCoreExtension.getRegistered(path[2]) : null;
        if (type == null) {
            answer(response, 404, Map.of("error", "Unknown adapter or function: " + request.getPathInfo()));
            return;
        }
        Access access = new Access();
        access.setTenant(request.getParameter("tenant"));
        access.setCompiledScript(new CompiledScriptMock());
        access.setInDoc(NavajoFactory.getInstance().createNavajo());
        access.setOutDoc(NavajoFactory.getInstance().createNavajo());
        try {
            Object instance = type.getConstructor().newInstance();
            if ("function".equals(path[1]) && instance instanceof Function) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("result", callFunction((Function) instance, access, body));
                answer(response, 200, result);
            } else if ("adapter".equals(path[1])) {
                answer(response, 200, callAdapter(instance, access, body, request.getParameter("get")));
            } else {
                answer(response, 404, Map.of("error", "Unknown adapter or function: " + request.getPathInfo()));
            }
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", cause.getMessage());
            int status = 500;
            if (cause instanceof AccessException) {
                status = STATUS_CODES.get(((AccessException) cause).getStatus());
                error.put("id", ((AccessException) cause).getId());
            } else if (cause instanceof TMLExpressionException) {
                status = 400;
            }
            logger.warn("{} failed: {}", request.getPathInfo(), cause.toString());
            answer(response, status, error);
        }
    }

    private Object callFunction(Function function, Access access, JsonNode operands) {
        function.reset();
        function.setAccess(access);
        for (JsonNode operand : operands) {
            function.insertOperand(mapper.convertValue(operand, Object.class));
        }
        return function.evaluate();
    }

    private Map<String, Object> callAdapter(Object adapter, Access access, JsonNode inputs, String outputs)
            throws Exception {
        Mappable mappable = adapter instanceof Mappable ? (Mappable) adapter : null;
        if (mappable != null) {
            mappable.load(access);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            Iterator<Map.Entry<String, JsonNode>> fields = inputs.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> input = fields.next();
                set(adapter, input.getKey(), input.getValue());
            }
            if (mappable != null) {
                mappable.store();
            }
            if (outputs != null && !outputs.isEmpty()) {
                // A sub-object is read once per run, as a script maps it once ($a/b and $a/c share a).
                Map<String, Object> read = new HashMap<>();
                for (String output : outputs.split(",")) {
                    Object value = adapter;
                    String path = "";
                    for (String step : output.split("/")) {
                        path = path + "/" + step;
                        if (!read.containsKey(path)) {
                            read.put(path, value == null ? null : get(value, step));
                        }
                        value = read.get(path);
                    }
                    result.put(output, value);
                }
            }
        } catch (Exception e) {
            if (mappable != null) {
                mappable.kill();
            }
            throw e;
        }
        // Serialised here, inside the script run, as lazy getters of the outputs still read the ledger.
        return mapper.convertValue(result, Map.class);
    }

    /**
     * Sets an input through its one-argument setter (simple parameter types tried first) or its
     * public field.
     */
    private void set(Object adapter, String name, JsonNode value) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        List<Method> setters = Arrays.stream(adapter.getClass().getMethods())
                .filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1)
                .sorted(Comparator.comparing(m -> isSimple(m.getParameterTypes()[0]) ? 0 : 1)).toList();
        for (Method method : setters) {
            Object argument;
            try {
                argument = mapper.convertValue(value, method.getParameterTypes()[0]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            method.invoke(adapter, argument);
            return;
        }
        Field field = adapter.getClass().getField(name);
        field.set(adapter, mapper.convertValue(value, field.getType()));
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class;
    }

    /**
     * Reads an output through its getter, a one-String-argument getter for name(arg), or its
     * public field.
     */
    private Object get(Object adapter, String output) throws Exception {
        String name = output;
        String argument = null;
        int open = output.indexOf('(');
        if (open > 0 && output.endsWith(")")) {
            name = output.substring(0, open);
            argument = output.substring(open + 1, output.length() - 1);
        }
        String capitalised = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : adapter.getClass().getMethods()) {
            boolean named = method.getName().equals("get" + capitalised) || method.getName().equals("is" + capitalised);
            if (named && argument == null && method.getParameterCount() == 0) {
                return method.invoke(adapter);
            }
            if (named && argument != null && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class) {
                return method.invoke(adapter, argument);
            }
        }
        return adapter.getClass().getField(name).get(adapter);
    }

    private void answer(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        mapper.writeValue(response.getOutputStream(), body);
    }
}
