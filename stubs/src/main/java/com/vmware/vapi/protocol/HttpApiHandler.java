/*
 * Stand-in for the API runtime's HTTP side. A POST body {"service_id", "operation_id", "input",
 * "security_context"} runs through the request processors; with no verified user the reply is
 * Unauthenticated; then the permission validator must grant the operation's privileges, or the
 * reply is Unauthorized. Then the provider of service_id is called: the method named by
 * operation_id (underscores dropped, case ignored), its arguments taken from input by parameter
 * name in snake_case. The reply is {"result": ...} or {"error": {"type", "messages"}}.
 */
package com.vmware.vapi.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.vmware.vapi.authz.PermissionValidator;
import com.vmware.vapi.authz.ResourceIdentifier;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpApiHandler implements HttpHandler {
    private static final ObjectMapper MAPPER =
            new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
    private List<RequestProcessor> requestProcessors;
    private PermissionValidator permissionValidator;
    private Map<String, Object> services;
    private Map<String, Set<String>> privileges;

    public void setRequestProcessors(List<RequestProcessor> requestProcessors) {
        this.requestProcessors = requestProcessors;
    }

    public void setPermissionValidator(PermissionValidator permissionValidator) {
        this.permissionValidator = permissionValidator;
    }

    public void setServices(Map<String, Object> services) {
        this.services = services;
    }

    /**
     * The privileges of each operation, by "service_id.operation_id".
     */
    public void setPrivileges(Map<String, Set<String>> privileges) {
        this.privileges = privileges;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Object> metadata = new HashMap<>();
        for (RequestProcessor processor : requestProcessors) {
            body = processor.process(body, metadata, null);
        }
        Map<String, Object> security = (Map<String, Object>) metadata.get("security_processor_metadata");
        Object reply;
        if (security == null || security.get("user") == null) {
            reply = error("Unauthenticated", "vapi.security.authentication.invalid", "Unable to authenticate the user");
        } else {
            JsonNode request = MAPPER.readTree(body);
            String serviceId = request.path("service_id").asText();
            String operationId = request.path("operation_id").asText();
            String id = serviceId + "." + operationId;
            if (!permissionValidator.validate((String) security.get("user"), (Set<String>) security.get("groups"),
                    Collections.singletonMap(new ResourceIdentifier(id, true),
                            privileges.getOrDefault(id, Collections.emptySet())))) {
                reply = error("Unauthorized", "vapi.security.authorization.invalid", "Unable to authorize the user for " + id);
            } else {
                reply = call(services.get(serviceId), operationId.replace("_", ""), request.path("input"));
            }
        }
        byte[] out = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Object call(Object provider, String methodName, JsonNode input) {
        Reply reply = new Reply();
        for (Method method : provider == null ? new Method[0] : provider.getClass().getMethods()) {
            if (!method.getName().equalsIgnoreCase(methodName)) {
                continue;
            }
            Parameter[] parameters = method.getParameters();
            Object[] args = new Object[parameters.length];
            try {
                for (int i = 0; i < parameters.length - 1; i++) {
                    String name = PropertyNamingStrategies.SnakeCaseStrategy.INSTANCE.translate(parameters[i].getName());
                    args[i] = MAPPER.convertValue(input.get(name), MAPPER.constructType(parameters[i].getParameterizedType()));
                }
            } catch (IllegalArgumentException e) {
                return error("InvalidArgument", "vapi.bindings.typeconverter.invalid", e.getMessage());
            }
            args[parameters.length - 1] = reply;
            try {
                method.invoke(provider, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return reply.body;
        }
        return error("NotFound", "vapi.method.input.invalid.method", "No operation " + methodName);
    }

    private static Map<String, Object> error(String type, List<LocalizableMessage> messages) {
        return Collections.singletonMap("error", Map.of("type", type, "messages", messages));
    }

    private static Map<String, Object> error(String type, String id, String message) {
        return error(type, List.of(new LocalizableMessage(id, message, List.of())));
    }

    private static class Reply implements AsyncContext<Object> {
        private Map<String, Object> body;

        @Override
        public void setResult(Object result) {
            body = Collections.singletonMap("result", result);
        }

        @Override
        public void setError(RuntimeException error) {
            body = error(error.getClass().getSimpleName(), ((Error) error).getMessages());
        }
    }
}
