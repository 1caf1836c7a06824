/*
 * Lombok-generated data holder for a batch request, a list of pairs each joining a transaction
 * hash to a session id.
 */
package com.veldevel.ocp.perf.transaction.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class BatchCloseTransactionRequest {

    private List<TransSession> transSessionList;


    /**
     * Both constructors let a pair be built in one call or created empty and filled through
     * setters.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TransSession {
        private String transHash;
        private Long sessionId;
    }


}
