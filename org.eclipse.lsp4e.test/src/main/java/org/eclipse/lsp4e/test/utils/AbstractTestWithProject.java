package org.eclipse.lsp4e.test.utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Gives each test a new workspace project and a new {@link MockLanguageServerFactory}, which
 * test methods get as a parameter of that type; closes the editors and deletes the project after
 * each test.
 */
@ExtendWith(MockLanguageServerFactory.PerTest.class)
public abstract class AbstractTestWithProject {

	protected IProject project;

	@BeforeEach
	public void setUpProject(TestInfo testInfo) throws CoreException {
		this.project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(getClass().getSimpleName() + "_" + testInfo.getTestMethod().orElseThrow().getName() + "_" + System.currentTimeMillis()); //$NON-NLS-1$ //$NON-NLS-2$
		this.project.create(null);
		this.project.open(null);
	}

	@AfterEach
	public void tearDownProject() throws CoreException {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		this.project.delete(true, new NullProgressMonitor());
	}
}
