/*
 * Describes which process to stop and whether to force it. The hand-written builder replaces
 * Lombok's, and its three selectors each set the lookup through a FindProcessParam factory; if
 * more than one is called, only the last one counts.
 */
package com.veldevel.ocp.executor.model.process.request;

import com.veldevel.ocp.executor.model.process.FindProcessParam;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StopProcessRequest {

    private FindProcessParam process;
    private Boolean force;

    public static StopProcessRequestBuilder builder() {
        return new StopProcessRequestBuilder();
    }

    public static class StopProcessRequestBuilder {
        private FindProcessParam process;
        private Boolean force;

        public StopProcessRequestBuilder byName(String name) {
            this.process = FindProcessParam.byName(name);
            return this;
        }

        public StopProcessRequestBuilder byKeyword(String keyword) {
            this.process = FindProcessParam.byKeyword(keyword);
            return this;
        }

        public StopProcessRequestBuilder byPid(Long pid) {
            this.process = FindProcessParam.byPid(pid);
            return this;
        }

        /**
         * This takes a primitive, so a request built here has force either unset (null) or a
         * definite value.
         */
        public StopProcessRequestBuilder force(boolean force) {
            this.force = force;
            return this;
        }

        /**
         * process stays null if none of byName, byKeyword or byPid was called; build does not
         * check for this.
         */
        public StopProcessRequest build() {
            return new StopProcessRequest(process, force);
        }
    }

}
