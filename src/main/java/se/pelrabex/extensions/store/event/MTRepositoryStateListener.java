/*
 * Callbacks for a repository being opened or closing, each given the repository and its workspace.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

public interface MTRepositoryStateListener {

    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

}
