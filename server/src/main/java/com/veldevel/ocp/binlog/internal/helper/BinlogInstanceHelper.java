/*
 * Provides two lookups for binlog instances: whether a named instance of a binlog cluster has the
 * master role, and a new random instance name that does not clash with any name the cluster's
 * binlog operator reports from listAllHistoryInstances. Name generation builds that name set once
 * per call. It then asks a Guava-style retryer to redraw a random name until the result is not in
 * the set. It gives up after 100 attempts in total, and that failure is reported under a dedicated
 * error code.
 */
package com.veldevel.ocp.binlog.internal.helper;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinlogInstanceHelper {
    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;
    @Resource
    private BinlogDaoManager binlogDaoManager;

    /**
     * Loads the instance through the null-safe DAO getter, then calls equals on the MASTER
     * constant. A null role therefore yields false rather than an exception.
     */
    public boolean isMasterInstance(Long binlogClusterId, String instanceName) {
        BinlogInstanceEntity binlogInstance =
                this.binlogDaoManager.nullSafeGetBinlogInstance(binlogClusterId, instanceName);
        return BinlogInstanceRole.MASTER.equals(binlogInstance.getRole());
    }

    public String generateBinlogInstanceName(Long binlogClusterId) {
        BinlogOperator binlogOperator = this.binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        // The set holds the names of every history instance, not only the running ones, so a newly
        // generated name never reuses one already recorded for the cluster.
        Set<String> historyBinlogInstanceNames = binlogOperator.listAllHistoryInstances().stream()
                .map(BinlogInstance::getName).collect(Collectors.toSet());
        // A draw is repeated when its result is already in the history set or when the generator
        // throws. No wait strategy is set, so the up to 100 attempts run back to back.
        Retryer<String> retryer = RetryerBuilder.<String>newBuilder()
                .retryIfResult(result -> isExistInstanceName(result, historyBinlogInstanceNames))
                .retryIfException().withStopStrategy(StopStrategies.stopAfterAttempt(100)).build();
        try {
            String generateBinlogInstanceName = retryer.call(this::generateRandomString);
            log.info("success generate binlog instance name {}", generateBinlogInstanceName);
            return generateBinlogInstanceName;
        } catch (RetryException | ExecutionException e) {
            // A retryer that runs out of attempts raises RetryException, and a failing call raises
            // ExecutionException. Both are passed on with the name-generation error code. The null
            // return is only reached if throwException returns normally.
            ExceptionUtils.throwException(ErrorCodes.BINLOG_INSTANCE_NAME_GENERATE_FAILED, e);
            return null;
        }
    }

    /**
     * Produces a 10-character name whose first character is always a lowercase letter, followed by
     * 9 characters from the 36-symbol lowercase-plus-digit alphabet, giving 26 × 36^9 possible
     * names.
     */
    private String generateRandomString() {
        String allowedChars = "abcdefghijklmnopqrstuvwxyz0123456789";
        char[] allowedCharsCharArray = allowedChars.toCharArray();

        Random random = new Random();
        StringBuilder instanceNameStringBuilder = new StringBuilder(10);

        // first char must abcdefghijklmnopqrstuvwxyz
        instanceNameStringBuilder.append((char) (97 + random.nextInt(26)));
        for (int i = 0; i < 9; i++) {
            int randomIdx = random.nextInt(allowedCharsCharArray.length);
            instanceNameStringBuilder.append(allowedCharsCharArray[randomIdx]);
        }
        return instanceNameStringBuilder.toString();
    }

    private boolean isExistInstanceName(String binlogInstanceName, Set<String> historyBinlogInstanceNames) {
        return historyBinlogInstanceNames.contains(binlogInstanceName);
    }

}
