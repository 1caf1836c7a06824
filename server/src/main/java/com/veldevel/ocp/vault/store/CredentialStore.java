/*
 * Contract for looking up credentials by labels and saving a string value under given labels.
 */
package com.veldevel.ocp.vault.store;

import com.veldevel.ocp.vault.model.Credential;
import com.veldevel.ocp.vault.model.SecretLabels;

import java.util.List;

public interface CredentialStore {

    List<Credential> findCredential(SecretLabels labels);

    Credential saveCredential(SecretLabels labels, String value);
}
