/*
 * Drives the task engine end to end. Templates built with TemplateBuilder are submitted through
 * TaskInstanceManager and run asynchronously, and their outcome is read back from the task and
 * subtask tables. Each subtask is a Step record that appends a line to the shared EVENTS list on
 * run, rollback and cancel, so the tests can check the order of execution and rollback. await
 * polls the task row until it reaches a terminal state. Each test clears EVENTS first because the
 * list is static.
 */
package com.veldevel.ocp.core.task.engine.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstance;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = OcpApplication.class)
class TaskInstanceManagerTest {

    /**
     * CopyOnWriteArrayList because steps append from engine threads, parallel deploy branches
     * possibly at the same moment, while the test thread reads.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Autowired
    TaskInstanceManager taskInstanceManager;
    @Autowired
    TaskInstanceOverviewRepository taskRepository;
    @Autowired
    SubtaskInstanceRepository subtaskRepository;

    /** Runs body; rollback records its name and the rollback flag. */
    record Step(String name, Function<Context, String> body, int timeout, boolean disregardable) implements Subtask {
        /**
         * Shorthand for a 30 second timeout and a failure that is not ignored.
         */
        Step(String name, Function<Context, String> body) {
            this(name, body, 30, false);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getDefaultTimeout() {
            return timeout;
        }

        @Override
        public Context run(Context c) {
            // The body's return value is recorded after the name, so a test can see what the step
            // read from the context.
            EVENTS.add("run " + name + ":" + body.apply(c));
            return c;
        }

        @Override
        public Context rollback(Context c) {
            // Records the rollback flag and the host id in the context; the expected events show
            // null for steps that were not fanned out over hosts.
            EVENTS.add("rollback " + name + ":" + ContextUtils.isRollback(c) + ":" + ContextUtils.getHostId(c));
            return c;
        }

        @Override
        public void cancel() {
            // Reached when the engine cancels a step, as on the timeout in the second test.
            EVENTS.add("cancel " + name);
        }

        @Override
        public boolean disregardable() {
            return disregardable;
        }
    }

    @Test
    void flowRunsInOrderAndRollsBackInReverseOnFailure() throws Exception {
        EVENTS.clear();
        Context context = new Context();
        // Two host ids and two binlog server ids. The deploy node fans out over HOST_IDS, and the
        // test expects each branch to see the binlog id at the same index: 11 with 21 and 12 with
        // 22.
        context.putList(ContextKey.HOST_IDS, List.of("11", "12"));
        context.putList(ContextKey.BINLOG_SERVER_IDS, List.of("21", "22"));
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("te flow")
                .addNode(new Step("prepare", c -> {
                    // Put in the context here, then read back by deploy and expected in the stored
                    // task context.
                    c.put(ContextKey.SERVICE_NAME, "svc");
                    // Returns the task instance id, so the first event must end with task.getId().
                    return c.get(ContextKey.TASK_INSTANCE_ID);
                }))
                .andThen(new Step("deploy", c -> ContextUtils.getHostId(c) + "/" + ContextUtils.getBinlogServerId(c)
                        + "/" + c.get(ContextKey.SERVICE_NAME.getValue())), ContextKey.HOST_IDS)
                .andThen(new Step("skipped", c -> "x"), false)
                .andThen(new Step("conditional", c -> c.get(ContextKey.SUB_TASK_INSTANCE_NAME)), true)
                .andThen(new Step("broken", c -> {
                    // This failure ends the flow: "never" does not run, and the steps that
                    // completed are rolled back.
                    throw new IllegalStateException("boom");
                }))
                .andThen(new Step("never", c -> "x"))
                .build(), context);

        // The flow runs on engine threads, so the test waits for the row's terminal state.
        TaskInstanceOverview row = await(task.getId());
        assertThat(row.getState()).isEqualTo(TaskState.FAILED);
        assertThat(row.getContext()).contains("\"service_name\":\"svc\"");
        // The two deploy branches run concurrently, so the first four events are compared as a set
        // before their fixed positions are checked.
        assertThat(EVENTS.subList(0, 4)).containsExactlyInAnyOrder("run prepare:" + task.getId(),
                "run deploy:11/21/svc", "run deploy:12/22/svc", "run conditional:conditional");
        // prepare must come first and conditional fourth; only the deploy pair may interleave.
        assertThat(EVENTS.get(0)).isEqualTo("run prepare:" + task.getId());
        assertThat(EVENTS.get(3)).isEqualTo("run conditional:conditional");
        // reverse order of completion: conditional, the two deploy branches (each with its host), prepare
        List<String> rollbacks = EVENTS.subList(4, EVENTS.size());
        // Four rollbacks: skipped never ran, and broken gets no rollback entry of its own.
        assertThat(rollbacks).hasSize(4);
        assertThat(rollbacks.get(0)).isEqualTo("rollback conditional:true:null");
        assertThat(rollbacks.subList(1, 3)).containsExactlyInAnyOrder("rollback deploy:true:11", "rollback deploy:true:12");
        assertThat(rollbacks.get(3)).isEqualTo("rollback prepare:true:null");

        // Subtask rows grouped by name, keeping id order within each name.
        Map<String, List<TaskState>> states = subtaskRepository.findByTaskInstanceIdOrderById(task.getId()).stream()
                .collect(Collectors.groupingBy(SubtaskInstance::getName,
                        Collectors.mapping(SubtaskInstance::getState, Collectors.toList())));
        // skipped and never have no rows: the step with a false condition and the step after the
        // failure create no subtask instance.
        assertThat(states).containsOnlyKeys("prepare", "deploy", "conditional", "broken");
        // One row per host branch, each ending rolled back.
        assertThat(states.get("deploy")).containsExactly(TaskState.ROLLED_BACK, TaskState.ROLLED_BACK);
        assertThat(states.get("broken")).containsExactly(TaskState.FAILED);
    }

    @Test
    void timeoutFailsFlowAndDisregardableFailureDoesNot() throws Exception {
        EVENTS.clear();
        // The slow step has a one second timeout but sleeps ten seconds.
        TaskInstance slow = taskInstanceManager.submitManualTask(new TemplateBuilder().name("te slow")
                .andThen(new Step("slow", c -> {
                    try {
                        // If the sleep is interrupted the step returns "interrupted"; the test
                        // only requires that "woke" is never recorded.
                        Thread.sleep(10_000);
                    } catch (InterruptedException e) {
                        return "interrupted";
                    }
                    return "woke";
                }, 1, false))
                .build(), new Context());
        // Submitted before the first task is awaited, so both run at once. Its first step is
        // disregardable, so its failure is recorded as IGNORED and "after" still runs.
        TaskInstance ignored = taskInstanceManager.submitManualTask(new TemplateBuilder().name("te ignored")
                .andThen(new Step("optional", c -> {
                    throw new IllegalStateException("ignored");
                }, 30, true))
                .andThen(new Step("after", c -> "ok"))
                .build(), new Context());

        assertThat(await(slow.getId()).getState()).isEqualTo(TaskState.FAILED);
        // The slow task's first subtask must carry a message mentioning the timeout.
        assertThat(subtaskRepository.findByTaskInstanceIdOrderById(slow.getId()).get(0).getMessage())
                .contains("timed out");
        // cancel is called on timeout, and the body never finishes normally.
        assertThat(EVENTS).contains("cancel slow").doesNotContain("run slow:woke");

        assertThat(await(ignored.getId()).getState()).isEqualTo(TaskState.SUCCESSFUL);
        assertThat(subtaskRepository.findByTaskInstanceIdOrderById(ignored.getId()))
                .extracting(SubtaskInstance::getState).containsExactly(TaskState.IGNORED, TaskState.SUCCESSFUL);
    }

    private TaskInstanceOverview await(Long id) throws InterruptedException {
        // 300 tries 100 ms apart: about 30 seconds before giving up.
        for (int i = 0; i < 300; i++) {
            TaskInstanceOverview row = taskRepository.findById(id).orElseThrow();
            // Any terminal state ends the wait; the caller checks which one.
            if (row.getState().isTerminateState()) {
                return row;
            }
            Thread.sleep(100);
        }
        // AssertionError makes JUnit report a test failure.
        throw new AssertionError("task " + id + " did not finish");
    }
}
