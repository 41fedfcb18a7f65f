/*
 * Contract for signing in with credentials; it returns the user result or throws PandoraException.
 */
package com.telvitor.plugin.pandora.repository;

import com.telvitor.plugin.pandora.api.Credentials;
import com.telvitor.plugin.pandora.api.UserResult;
import com.telvitor.plugin.pandora.exceptions.PandoraException;

public interface IAuthRepository {

	UserResult authenticate(Credentials credentials) throws PandoraException;
}
