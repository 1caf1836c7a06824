/*
 * Drives one Spring-wired BinlogClusterParameterService through a single ordered scenario, with
 * JdbcTemplate used both to wipe user templates before each test and to look up the built-in
 * template's id. Requests come from a varargs helper that pairs names with values, and each
 * expected failure is checked by its OcpException error code rather than its message. Later steps
 * depend on earlier ones: the update, export, round-trip parse and final delete all act on the id
 * returned by the first create.
 */
package com.veldevel.ocp.binlog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.binlog.internal.BinlogClusterParameterService;
import com.veldevel.ocp.binlog.internal.model.BinlogClusterParameterTemplate;
import com.veldevel.ocp.binlog.request.BinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.binlog.request.BinlogClusterParameterTemplateRequest.BinlogClusterParameterParam;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Binlog cluster parameter templates: create, list, update, delete, the built-in template's protection and texts,
 * and the YAML round trip.
 */
@SpringBootTest(classes = OcpApplication.class)
class BinlogParameterTemplateTest {

    @Autowired
    private BinlogClusterParameterService parameterService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void cleanUp() {
        // Item rows go first, picked through a join because the built_in flag exists only on the
        // template table; deleting templates first would leave no way to tell which items belonged
        // to user templates.
        jdbcTemplate.update("DELETE i FROM binlog_cluster_parameter_template_item i "
                + "JOIN binlog_cluster_parameter_template t ON t.id = i.template_id WHERE t.built_in = 0");
        // Built-in templates survive the wipe, so the protection checks later in the scenario
        // always have one to find.
        jdbcTemplate.update("DELETE FROM binlog_cluster_parameter_template WHERE built_in = 0");
    }

    /**
     * Pairs the varargs as key, value, key, value: request("x", "a", "1", "b", "2") yields a=1 and
     * b=2, and an odd count throws ArrayIndexOutOfBoundsException on the last key. Order and
     * duplicate keys pass through unchanged, and the description is always "d-" plus the name.
     */
    private static BinlogClusterParameterTemplateRequest request(String name, String... kv) {
        BinlogClusterParameterTemplateRequest request = new BinlogClusterParameterTemplateRequest();
        request.setName(name);
        request.setDescription("d-" + name);
        List<BinlogClusterParameterParam> params = new java.util.ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.add(new BinlogClusterParameterParam(kv[i], kv[i + 1]));
        }
        request.setParameters(params);
        return request;
    }

    /**
     * Passes only when the call throws an OcpException whose error code equals the given one; no
     * exception, or a different exception type, fails the assertion.
     */
    private static void assertCode(ErrorCodes code, Runnable call) {
        assertThatThrownBy(call::run).isInstanceOfSatisfying(OcpException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(code));
    }

    @Test
    void templateCrudBuiltInProtectionAndYamlRoundTrip() throws Exception {
        BinlogClusterParameterTemplate created = parameterService.createBinlogClusterParameterTemplate(
                request("tpl-a", "binlog_expire_logs_seconds", "1", "binlog_max_file_size", "2",
                        "binlog_expire_logs_seconds", "3"));
        // binlog_expire_logs_seconds was sent twice, first 1 and then 3; the service is expected
        // to keep a single entry with the later value, listed before binlog_max_file_size.
        assertThat(created.getParameters()).extracting(p -> p.getParameter().getName() + "=" + p.getValue())
                .containsExactly("binlog_expire_logs_seconds=3", "binlog_max_file_size=2");
        assertThat(parameterService.getBinlogClusterParameterTemplate(created.getId()).getCreateUser())
                .isEqualTo("admin");
        // A second create with the same name and no parameters must be rejected on the name alone.
        assertCode(ErrorCodes.BINLOG_CLUSTER_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS,
                () -> parameterService.createBinlogClusterParameterTemplate(request("tpl-a")));

        QueryBinlogClusterParameterTemplateRequest query =
                QueryBinlogClusterParameterTemplateRequest.builder().nameLike("tpl").build();
        // Exactly one match relies on cleanUp having removed user templates from earlier runs, and
        // on the built-in name not containing "tpl".
        assertThat(parameterService.listBinlogClusterParameterTemplates(query, PageRequest.of(0, 10)).getContent())
                .extracting(BinlogClusterParameterTemplate::getName).containsExactly("tpl-a");

        // The update replaces the whole parameter list, so binlog_expire_logs_seconds disappears,
        // while an arbitrary key such as unknown_key is stored and kept.
        BinlogClusterParameterTemplate updated = parameterService.updateBinlogClusterParameterTemplate(
                created.getId(), request("tpl-a", "binlog_max_file_size", "5", "unknown_key", "x"));
        assertThat(updated.getParameters()).extracting(p -> p.getParameter().getName() + "=" + p.getValue())
                .containsExactly("binlog_max_file_size=5", "unknown_key=x");

        // The exported resource is decoded as UTF-8 and fed straight back to the parser as an
        // uploaded file, so the round trip must preserve the name, the order and the unknown key.
        String yaml = new String(parameterService.exportBinlogClusterParameterTemplate(created.getId())
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        BinlogClusterParameterTemplate parsed = parameterService.parseBinlogClusterParameterTemplateFile(
                new MockMultipartFile("file", "t.yaml", "text/yaml", yaml.getBytes(StandardCharsets.UTF_8)));
        assertThat(parsed.getName()).isEqualTo("tpl-a");
        assertThat(parsed.getParameters()).extracting(p -> p.getParameter().getName() + "=" + p.getValue())
                .containsExactly("binlog_max_file_size=5", "unknown_key=x");

        // queryForObject throws if no built-in row exists, so at least one must have been seeded;
        // LIMIT 1 picks any of them.
        Long builtInId = jdbcTemplate.queryForObject(
                "SELECT id FROM binlog_cluster_parameter_template WHERE built_in = 1 LIMIT 1", Long.class);
        assertCode(ErrorCodes.BINLOG_CLUSTER_BUILTIN_PARAMETER_TEMPLATE_UNSUPPORTED_OPERATE,
                () -> parameterService.deleteBinlogClusterParameterTemplate(builtInId));
        // the built-in template and its parameters read as text, and a user template may not take its name
        BinlogClusterParameterTemplate builtIn = parameterService.getBinlogClusterParameterTemplate(builtInId);
        // Checks that the built-in name and its first parameter's description come back as
        // readable text.
        assertThat(List.of(builtIn.getName(), builtIn.getParameters().get(0).getParameter().getDescription()))
                .containsExactly("Default template", "Seconds a binlog file is kept before it is removed.");
        assertCode(ErrorCodes.BINLOG_CLUSTER_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS,
                () -> parameterService.createBinlogClusterParameterTemplate(request("Default template")));
        // After the delete, a lookup by the same id must report NOT_FOUND rather than return a
        // stale row.
        parameterService.deleteBinlogClusterParameterTemplate(created.getId());
        assertCode(ErrorCodes.BINLOG_CLUSTER_PARAMETER_TEMPLATE_NOT_FOUND,
                () -> parameterService.getBinlogClusterParameterTemplate(created.getId()));
    }
}
