/*
 * Stands in for the outside load balancer: the LBObjectFactory of a plain in-memory load balancer
 * (StandInLoadBalancer), registered under its service type name STAND_IN_LB. Its objects create, change,
 * check and remove themselves in that in-memory balancer; a refusal of the balancer becomes the object's
 * error code and message.
 */
package com.veldevel.ocp.lb.manager.standin;

import com.veldevel.ocp.lb.manager.spi.AbstractLBLifecycle;
import com.veldevel.ocp.lb.manager.spi.LBInstance;
import com.veldevel.ocp.lb.manager.spi.LBObjectFactory;
import com.veldevel.ocp.lb.manager.spi.LBResource;
import com.veldevel.ocp.lb.manager.spi.LBResourcePool;
import com.veldevel.ocp.lb.manager.spi.StateSet;
import com.veldevel.ocp.lb.manager.standin.StandInLoadBalancer.Kind;
import com.veldevel.ocp.lb.manager.standin.StandInLoadBalancer.Refusal;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component(StandInLBObjectFactory.SERVICE_TYPE)
public class StandInLBObjectFactory implements LBObjectFactory {

    public static final String SERVICE_TYPE = "STAND_IN_LB";

    static final String SECRET = "accessSecret";

    private final StandInLoadBalancer balancer;

    private final int probeTimeoutMillis;

    public StandInLBObjectFactory(@Value("${ocp.lb.stand-in.vip-prefix:127.0.1.}") String vipPrefix,
            @Value("${ocp.lb.stand-in.probe-timeout-millis:500}") int probeTimeoutMillis) {
        this.balancer = new StandInLoadBalancer(vipPrefix);
        this.probeTimeoutMillis = probeTimeoutMillis;
    }

    @Override
    public AbstractLBLifecycle buildLBService(StateSet stateSet) {
        return new StandInService();
    }

    @Override
    public LBInstance buildLBInstance(StateSet stateSet) {
        return new StandInInstance();
    }

    @Override
    public LBResourcePool buildLBResourcePool(StateSet stateSet) {
        return new StandInPool();
    }

    @Override
    public LBResource buildLBResource(StateSet stateSet) {
        return new StandInResource();
    }

    /**
     * Runs one step against the balancer; returns its refusal, or null when it went through.
     */
    private static Refusal attempt(Runnable step) {
        try {
            step.run();
            return null;
        } catch (Refusal r) {
            return r;
        }
    }

    private void create(Kind kind, StateSet self, String parentId, StateSet target) {
        balancer.writeState(self, balancer.create(kind, parentId, target));
    }

    private void update(StateSet self, StateSet target) {
        String id = self.getState(StandInLoadBalancer.ID);
        balancer.update(id, target);
        balancer.writeState(self, id);
    }

    /** Creates the object again when the balancer lost it, else brings it to the target. */
    private void repair(Kind kind, StateSet self, String parentId, StateSet target) {
        if (balancer.find(self.getState(StandInLoadBalancer.ID)) == null) {
            create(kind, self, parentId, target);
        } else {
            update(self, target);
        }
    }

    private void remove(StateSet self) {
        String id = self.getState(StandInLoadBalancer.ID);
        if (balancer.find(id) != null) {
            balancer.delete(id);
        }
    }

    private static String idOf(StateSet parent) {
        return parent == null ? null : parent.getState(StandInLoadBalancer.ID);
    }

    private final class StandInService extends AbstractLBLifecycle {

        private boolean step(Runnable step) {
            Refusal refusal = attempt(step);
            errorCode = refusal == null ? 200 : refusal.code;
            errorMessage = refusal == null ? null : refusal.getMessage();
            return refusal == null;
        }

        @Override
        public boolean fromNewToNormal(StateSet target) {
            return step(() -> create(Kind.SERVICE, this, null, target));
        }

        @Override
        public boolean updateInStateOfNormal(StateSet target) {
            return step(() -> update(this, target));
        }

        @Override
        public boolean fromFailedToNormal(StateSet target) {
            return step(() -> repair(Kind.SERVICE, this, null, target));
        }

        @Override
        public boolean toEvicted() {
            return step(() -> remove(this));
        }

        @Override
        public void check() {
            step(() -> throwIfPresent(balancer.check(Kind.SERVICE, this, probeTimeoutMillis)));
        }

        @Override
        public void desensitization() {
            if (getState(SECRET) != null) {
                putState(SECRET, "******");
            }
        }
    }

    private final class StandInInstance extends LBInstance {

        private boolean step(Runnable step) {
            Refusal refusal = attempt(step);
            errorCode = refusal == null ? 200 : refusal.code;
            errorMessage = refusal == null ? null : refusal.getMessage();
            return refusal == null;
        }

        @Override
        public boolean fromNewToNormal(StateSet target) {
            return step(() -> create(Kind.INSTANCE, this, idOf(lbService), target));
        }

        @Override
        public boolean updateInStateOfNormal(StateSet target) {
            return step(() -> update(this, target));
        }

        @Override
        public boolean fromFailedToNormal(StateSet target) {
            return step(() -> repair(Kind.INSTANCE, this, idOf(lbService), target));
        }

        @Override
        public boolean toEvicted() {
            return step(() -> remove(this));
        }

        @Override
        public void check() {
            step(() -> throwIfPresent(balancer.check(Kind.INSTANCE, this, probeTimeoutMillis)));
        }
    }

    private final class StandInPool extends LBResourcePool {

        private boolean step(Runnable step) {
            Refusal refusal = attempt(step);
            errorCode = refusal == null ? 200 : refusal.code;
            errorMessage = refusal == null ? null : refusal.getMessage();
            return refusal == null;
        }

        @Override
        public boolean fromNewToNormal(StateSet target) {
            return step(() -> create(Kind.POOL, this, idOf(lbInstance), target));
        }

        @Override
        public boolean updateInStateOfNormal(StateSet target) {
            return step(() -> update(this, target));
        }

        @Override
        public boolean fromFailedToNormal(StateSet target) {
            return step(() -> repair(Kind.POOL, this, idOf(lbInstance), target));
        }

        @Override
        public boolean toEvicted() {
            return step(() -> remove(this));
        }

        @Override
        public void check() {
            step(() -> throwIfPresent(balancer.check(Kind.POOL, this, probeTimeoutMillis)));
        }
    }

    private final class StandInResource extends LBResource {

        private boolean step(Runnable step) {
            Refusal refusal = attempt(step);
            errorCode = refusal == null ? 200 : refusal.code;
            errorMessage = refusal == null ? null : refusal.getMessage();
            return refusal == null;
        }

        @Override
        public boolean fromNewToNormal(StateSet target) {
            return step(() -> create(Kind.RESOURCE, this, idOf(lbResourcePool), target));
        }

        @Override
        public boolean updateInStateOfNormal(StateSet target) {
            return step(() -> update(this, target));
        }

        @Override
        public boolean fromFailedToNormal(StateSet target) {
            return step(() -> repair(Kind.RESOURCE, this, idOf(lbResourcePool), target));
        }

        @Override
        public boolean toEvicted() {
            return step(() -> remove(this));
        }

        @Override
        public void check() {
            step(() -> throwIfPresent(balancer.check(Kind.RESOURCE, this, probeTimeoutMillis)));
        }
    }

    private static void throwIfPresent(Refusal refusal) {
        if (refusal != null) {
            throw refusal;
        }
    }
}
