/*
 * Holds the outcome of one anomaly analysis: a message, named variables, an optional event to
 * trigger and an optional plan to create. toJson writes these with a streaming writer, fromJson
 * reads them back through the Lombok builder, and format renders them as readable text. Variables
 * whose value is an OperationResult are tagged with the opResult type so that fromJson can restore
 * them as OperationResult. Any other value is tagged "simple" and is read back as a generic Gson
 * object.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.veldevel.ocp.selfcure.common.OperationResult;
import com.veldevel.ocp.selfcure.common.utils.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;

@Data
@Builder
public class AnomalyAnalyzeResult {

    /**
     * Type tag written by Var.toJsonElement and compared in Var.fromJson to decide how a value is
     * restored.
     */
    private final static String opResult = "operationResult";

    private String resultMessage;

    /**
     * toJson and fromJson treat a null list as an absent "vars" key, but format iterates it
     * directly.
     */
    private List<Var> vars;

    private boolean triggerEvent;

    private String eventName;

    /**
     * Serialized only while triggerEvent is true, so entries on a non-triggering result are
     * dropped from the JSON.
     */
    private Map<String, String> eventData;

    private boolean createPlan;

    private String planDefinitionName;

    /**
     * Serialized only while createPlan is true, the same way as eventData.
     */
    private Map<String, String> planParams;

    /**
     * Builds the JSON key by key. resultMessage, triggerEvent, eventName, createPlan and
     * planDefinitionName are always written, even when null. The two maps and the vars array are
     * written only conditionally.
     */
    public String toJson() {
        StringWriter stringWriter = new StringWriter();
        try (JsonWriter w = new JsonWriter(stringWriter)) {
            w.beginObject();
            w.name("resultMessage").value(resultMessage);
            w.name("triggerEvent").value(triggerEvent);
            w.name("eventName").value(eventName);
            // A triggered result with null eventData writes no "eventData" key at all, not an
            // empty object.
            if (triggerEvent && this.eventData != null) {
                w.name("eventData");
                w.beginObject();
                for (Entry<String, String> e : this.eventData.entrySet()) {
                    w.name(e.getKey()).value(e.getValue());
                }
                w.endObject();
            }
            w.name("createPlan").value(createPlan);
            w.name("planDefinitionName").value(planDefinitionName);
            if (createPlan && this.planParams != null) {
                w.name("planParams");
                w.beginObject();
                for (Entry<String, String> e : this.planParams.entrySet()) {
                    w.name(e.getKey()).value(e.getValue());
                }
                w.endObject();
            }

            if (this.vars != null) {
                w.name("vars");
                w.beginArray();
                for (Var var : this.vars) {
                    // jsonValue inserts each Var's serialized text raw, so it nests as an object
                    // instead of a quoted string.
                    w.jsonValue(var.toJson());
                }
                w.endArray();
            }
            w.endObject();
            // Flush pushes buffered output into the StringWriter before its text is read.
            w.flush();
            return stringWriter.toString();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * resultMessage, triggerEvent and createPlan must be present, because Gson's get returns null
     * for a missing key and the following getAs call then fails. eventName and planDefinitionName
     * are read only when their flag is true. Any value written for them while the flag was false
     * is lost on a round trip.
     */
    public static AnomalyAnalyzeResult fromJson(String json) {
        JsonObject jsonObject = JsonUtil.fromJson(json, JsonObject.class);
        AnomalyAnalyzeResultBuilder builder = AnomalyAnalyzeResult.builder();
        builder.resultMessage(jsonObject.get("resultMessage").getAsString());
        boolean triggerEvent = jsonObject.get("triggerEvent").getAsBoolean();
        builder.triggerEvent(triggerEvent);
        if (triggerEvent) {
            builder.eventName(jsonObject.get("eventName").getAsString());
            // When triggerEvent is true, "eventData" must exist and be an object.
            JsonObject eventDataJson = jsonObject.get("eventData").getAsJsonObject();
            Map<String, String> eventData = new HashMap<>();
            for (Entry<String, JsonElement> entry : eventDataJson.entrySet()) {
                // getAsString requires primitive values; a nested object or array inside eventData
                // throws here.
                eventData.put(entry.getKey(), entry.getValue().getAsString());
            }
            builder.eventData(eventData);
        }
        boolean createPlan = jsonObject.get("createPlan").getAsBoolean();
        builder.createPlan(createPlan);
        if (createPlan) {
            builder.planDefinitionName(jsonObject.get("planDefinitionName").getAsString());
            JsonObject planParamsJson = jsonObject.get("planParams").getAsJsonObject();
            Map<String, String> params = new HashMap<>();
            for (Entry<String, JsonElement> entry : planParamsJson.entrySet()) {
                params.put(entry.getKey(), entry.getValue().getAsString());
            }
            builder.planParams(params);
        }
        // "vars" is optional; when absent the built result keeps vars null.
        JsonElement varsElement = jsonObject.get("vars");
        if (varsElement != null) {
            List<Var> vars = new ArrayList<>();
            for (JsonElement varElement : varsElement.getAsJsonArray()) {
                Var var = Var.fromJson(varElement.getAsJsonObject());
                vars.add(var);
            }
            builder.vars(vars);
        }
        return builder.build();
    }

    /**
     * Produces the message, a blank line, then one block per variable. For example, Var("count",
     * 3) adds "count:\n3\n\n".
     */
    public String format() {
        StringBuilder sb = new StringBuilder();
        sb.append(getResultMessage()).append("\n\n");
        List<Var> vars = getVars();
        for (Var var : vars) {
            sb.append(var.getName()).append(":\n");
            Object value = var.getValue();
            // An OperationResult is shown as its exception message when it failed. Otherwise it is
            // shown as its success flag followed by its formatted data.
            if (value instanceof OperationResult) {
                OperationResult<?> operationResult = (OperationResult<?>) value;
                if (operationResult.hasException()) {
                    sb.append("error: ").append(operationResult.getException().getMessage()).append("\n");
                } else {
                    sb.append("success: ").append(operationResult.success()).append("\n");
                    sb.append(operationResult.formatData()).append("\n");
                }
            } else {
                sb.append(value).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Immutable name/value pair; value may be any object, including null or an OperationResult.
     */
    @Getter
    @ToString
    public static class Var {

        private final String name;

        private final Object value;

        public Var(String name, Object value) {
            this.name = name;
            this.value = value;
        }


        public String toJson() {
            return toJsonElement().toString();
        }

        /**
         * Converts the value to JSON text and parses it back into an element. This lets it be
         * attached as structured JSON under "value" next to "name" and "type".
         */
        JsonElement toJsonElement() {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            String s;
            if (value instanceof OperationResult) {
                OperationResult operationResult = (OperationResult) value;
                o.addProperty("type", AnomalyAnalyzeResult.opResult);
                operationResult.hasException();
                s = operationResult.toJson();
            } else {
                o.addProperty("type", "simple");
                s = JsonUtil.toJson(value);
            }
            o.add("value", JsonUtil.fromJson(s, JsonElement.class));
            return o;
        }

        public static Var fromJson(String json) {
            JsonObject jsonObject = JsonUtil.fromJson(json, JsonObject.class);
            return Var.fromJson(jsonObject);
        }

        /**
         * Requires "name" and "type". A missing "value" yields a null value.
         */
        static Var fromJson(JsonObject jsonObject) {
            String name = jsonObject.get("name").getAsString();
            String type = jsonObject.get("type").getAsString();
            JsonElement valueElement = jsonObject.get("value");
            Object value;
            if (valueElement == null) {
                value = null;
            } else if (opResult.equals(type)) {
                try {
                    value = OperationResult.fromJson(JsonUtil.toJson(valueElement));
                } catch (Exception e) {
                    value = JsonUtil.gson().fromJson(valueElement, Object.class);
                }
            } else {
                value = JsonUtil.gson().fromJson(valueElement, Object.class);
            }
            return new Var(name, value);
        }

    }
}
