/*
 * A user name and an optional locked flag; listUsers fills only the name.
 */
package com.veldevel.ocp.obsdk.accessor.database.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUser {

    private String username;
    private Boolean locked;
}
