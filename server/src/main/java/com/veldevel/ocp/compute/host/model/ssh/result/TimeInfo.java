/*
 * Carries a server timestamp with its offset plus two timezone strings. Lombok supplies the
 * accessors, builder and constructors, while equals and hashCode are written out over all three
 * fields.
 */
package com.veldevel.ocp.compute.host.model.ssh.result;

import java.time.OffsetDateTime;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimeInfo {

    private OffsetDateTime serverTime;
    private String displayTimezone;
    private String timezone;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || (getClass() != obj.getClass())) {
            return false;
        }
        TimeInfo that = (TimeInfo) obj;
        // OffsetDateTime.equals also compares the offset, so the same instant with different
        // offsets is unequal.
        return Objects.equals(getServerTime(), that.getServerTime())
                && Objects.equals(getDisplayTimezone(), that.getDisplayTimezone())
                && Objects.equals(getTimezone(), that.getTimezone());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getServerTime(), getDisplayTimezone(), getTimezone());
    }
}
