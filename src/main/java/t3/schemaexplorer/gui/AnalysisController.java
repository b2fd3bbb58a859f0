/*
 * Base controller behind the schema analysis tabs. It keeps a lock-guarded map of running analysis
 * tasks per tab, exports documentation in several formats, and saves and loads analysis results.
 * Each export method builds a writer and starts a background thread that writes the file and
 * reports once through a callback. It returns the writer right away, so the caller holds it while
 * the write runs. Subclasses supply the analysis itself, the cell editors and the display of
 * matching documents; the UI registers callbacks through the setters at the bottom.
 */
package t3.schemaexplorer.gui;

import com.google.common.base.Function;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.function.BiConsumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.documentation.CsvDocumentationWriter;
import t3.schemaexplorer.documentation.DocumentationWriter;
import t3.schemaexplorer.documentation.DocxDocumentationWriter;
import t3.schemaexplorer.documentation.HtmlDocumentationWriter;
import t3.schemaexplorer.documentation.JsonDocumentationWriter;
import t3.schemaexplorer.documentation.PlainTextDocumentationWriter;
import t3.utils.Daemon3TThread;
import t3.utils.OperatingSystem;
import t3.utils.TriConsumer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Abstract: the connection manager, task map and docs callback are protected so concrete
 * controllers can use them.
 */
public abstract class AnalysisController
{
	/**
	 * Observer pattern implementation
	 */
	private Runnable enableToolbar = null;
	
	/**
	 * Class representing the connection to the database server
	 */
	protected ConnectionManager connectionManager;
		
	/**
	 * Callback function to show an associated document
	 */
	protected TriConsumer<AnalysisResult, Connection, String> showDocsCallback;
	
	/**
	 * Only the connection manager is set here; the toolbar listener and showDocsCallback stay null
	 * until their setters are called.
	 */
	public AnalysisController(ConnectionManager connectionManager)
	{
		this.connectionManager = connectionManager;
	}
	
	/**
	 * Map of currently running analysis tasks
	 */
	protected HashMap<AnalysisTab, FutureTask<?>> currAnalysisTasks = new HashMap<AnalysisTab, FutureTask<?>>();
	
	protected void removeAssociatedAnalysisTask(AnalysisTab tab)
	{
		// Every access to the task map locks on the map itself, so cancelling from the UI and
		// removal from another thread cannot interleave.
		synchronized(currAnalysisTasks)
		{
			FutureTask<?> assocTask = currAnalysisTasks.remove(tab);
			// A missing entry, for example when the same tab is removed twice, is only logged and
			// is otherwise harmless.
			if (assocTask == null)
				Logger.warn("No associated analysis task");
		}
	}
	
	public void cancelAnalysis(AnalysisTab resultTab)
	{
		synchronized(currAnalysisTasks)
		{
			FutureTask<?> task = currAnalysisTasks.get(resultTab);
			// A tab with no registered task is ignored silently.
			if (task == null)
				return;
			
			Logger.debug("Cancelling schema analysis");
			// cancel(true) interrupts the running thread, but the entry stays in the map; it is
			// dropped only by removeAssociatedAnalysisTask.
			task.cancel(true);
		}
	}
	
	public abstract void startAnalysis(AnalysisTab tab, Shell shell, Optional<AnalysisResult> reportToRefine, Connection connection, String database, String collection, String query, String sort, AnalysisLimit limit, int numDocs, boolean omitArrayElements);
	
	public abstract CellEditorProvider getCellEditorProvider();
	
	public abstract void showContainingDocuments(Connection connection, AnalysisResult analysisResult, AnalysisNode selectedNode, Optional<ValueQuery> valueQuery);
	
	/**
	 * Unlike the other formats, the target path is passed to the writer unchanged, with no
	 * resolution against the home directory. The callback runs on the writer thread, not the UI
	 * thread, and gets a message on failure or cancellation, or null on success.
	 */
	public DocumentationWriter generateDocumentationPlainText(AnalysisResult result, final String targetFile, final boolean useUnixLineEndings, final int lineWidth, final boolean isEscapeFieldNames, final boolean isOmitArrayElements, final Function<String, Void> callback)
	{	
		final PlainTextDocumentationWriter txtDocWriter = new PlainTextDocumentationWriter(result);
		
		final Runnable writeTask = new Runnable()
		{
			public void run()
			{
				try
				{
					txtDocWriter.writeOut(targetFile, useUnixLineEndings, lineWidth, isEscapeFieldNames, isOmitArrayElements);
				}
				catch (Exception ex)
				{
					callback.apply("Couldn't generate documentation: " + ex.getMessage());
					return;
				}
				// Reached only when writeOut returns normally; an interrupted writer counts as
				// cancelled rather than successful.
				callback.apply(txtDocWriter.isInterrupted() ? "Documentation canceled." : null);
			}
		};

		// The write runs on its own thread, so this method returns the writer before any output
		// exists.
		new Daemon3TThread(writeTask, "Controller:writeTask").start();
		return txtDocWriter;
	}
	
	public DocumentationWriter generateDocumentationCSV(AnalysisResult result, final String targetFile, final boolean useUnixLineEndings, final char delimiter, final char encapsulator, final boolean isOmitArrayElements, final Function<String, Void> callback)
	{	
		final CsvDocumentationWriter writer = new CsvDocumentationWriter(result);
		
		final Runnable writeTask = new Runnable()
		{
			public void run()
			{
				try
				{
					final Path targetLocationPath = Paths.get(targetFile);
										
					String outputFile;
					
					// Relative targets are placed under the user's home directory. For example,
					// "docs/out.csv" with user.home "/home/u" becomes "/home/u/docs/out.csv",
					// while "/tmp/out.csv" is kept as given.
					if(targetLocationPath.isAbsolute())
					{
						outputFile = targetFile;
					}
					else
					{
						final Path homePath = Paths.get(System.getProperty("user.home"));
						outputFile = homePath.resolve(targetFile).toString();
					}					
					// The delimiter and encapsulator characters go straight to the CSV writer.
					writer.writeOut(outputFile, useUnixLineEndings, delimiter, encapsulator, isOmitArrayElements);
				}
				catch (Exception ex)
				{
					callback.apply("Couldn't generate documentation: " + ex.getMessage());
					return;
				}
				callback.apply(writer.isInterrupted() ? "Documentation canceled." : null);
			}
		};

		new Daemon3TThread(writeTask, "Controller:writeTask").start();
		return writer;
	}
	
	public DocumentationWriter generateDocumentationJson(AnalysisResult result, final String targetFile, final boolean useUnixLineEndings, final boolean isOmitArrayElements, final Function<String, Void> callback)
	{	
		final JsonDocumentationWriter writer = new JsonDocumentationWriter(result);
		
		final Runnable writeTask = new Runnable()
		{
			public void run()
			{
				try
				{					
					// Uses the same absolute-or-home resolution as the CSV export.
					final Path targetLocationPath = Paths.get(targetFile);
										
					String outputFile;
					
					if(targetLocationPath.isAbsolute())
					{
						outputFile = targetFile;
					}
					else
					{
						final Path homePath = Paths.get(System.getProperty("user.home"));
						outputFile = homePath.resolve(targetFile).toString();
					}

					writer.writeOut(outputFile, useUnixLineEndings, isOmitArrayElements);
				}
				catch (Exception ex)
				{
					callback.apply("Couldn't generate documentation: " + ex.getMessage());
					return;
				}
				callback.apply(writer.isInterrupted() ? "Documentation canceled." : null);
			}
		};

		new Daemon3TThread(writeTask, "Controller:writeTask").start();
		return writer;
	}
	
	public DocumentationWriter generateDocumentationDocx(AnalysisResult result, final String targetFile, final String paperFormat, final boolean isPortrait, final boolean includeTOC, final boolean isEscapeFieldNames, final boolean isOmitArrayElements, final Function<String, Void> callback)
	{	
		final DocxDocumentationWriter writer = new DocxDocumentationWriter(result);
		
		final Runnable writeTask = new Runnable()
		{
			public void run()
			{
				try
				{
					final Path targetLocationPath = Paths.get(targetFile);
										
					String outputFile;
					
					if(targetLocationPath.isAbsolute())
					{
						outputFile = targetFile;
					}
					else
					{
						final Path homePath = Paths.get(System.getProperty("user.home"));
						outputFile = homePath.resolve(targetFile).toString();
					}					
					// The final false is the one argument that differs from
					// generateDocumentationPdf, which passes true to the same writer class.
					writer.writeOut(outputFile, paperFormat, isPortrait, includeTOC, isEscapeFieldNames, isOmitArrayElements, false);
				}
				catch (Exception ex)
				{
					callback.apply("Couldn't generate documentation: " + ex.getMessage());
					return;
				}
				callback.apply(writer.isInterrupted() ? "Documentation canceled." : null);
			}
		};

		new Daemon3TThread(writeTask, "Controller:writeTask").start();
		return writer;
	}
	
	public DocumentationWriter generateDocumentationHtml(AnalysisResult result, final String targetFile, final boolean isOmitArrayElements, final Function<String, Void> callback)
	{	
		final HtmlDocumentationWriter writer = new HtmlDocumentationWriter(result);
		
		final Runnable writeTask = new Runnable()
		{
			public void run()
			{
				try
				{
					final Path targetLocationPath = Paths.get(targetFile);
										
					String outputFile;
					
					if(targetLocationPath.isAbsolute())
					{
						outputFile = targetFile;
					}
					else
					{
						final Path homePath = Paths.get(System.getProperty("user.home"));
						outputFile = homePath.resolve(targetFile).toString();
					}					
					writer.writeOut(outputFile, isOmitArrayElements);
				}
				catch (Exception ex)
				{
					// Unlike the other formats, this passes the exception message alone, without
					// the "Couldn't generate documentation" prefix.
					callback.apply(ex.getMessage());
					return;
				}
				callback.apply(writer.isInterrupted() ? "Documentation canceled." : null);
			}
		};

		new Daemon3TThread(writeTask, "Controller:writeTask").start();
		return writer;
	}
	
	public DocumentationWriter generateDocumentationPdf(AnalysisResult result, final String targetFile, final String paperFormat, final boolean isPortrait, final boolean includeTOC, final boolean isEscapeFieldNames, final boolean isOmitArrayElements, final Function<String, Void> callback)
	{	
		// PDF output also goes through DocxDocumentationWriter; only the last writeOut argument
		// differs from the DOCX export.
		final DocxDocumentationWriter writer = new DocxDocumentationWriter(result);
		
		final Runnable writeTask = new Runnable()
		{
			public void run()
			{
				try
				{
					final Path targetLocationPath = Paths.get(targetFile);
										
					String outputFile;
					
					if(targetLocationPath.isAbsolute())
					{
						outputFile = targetFile;
					}
					else
					{
						final Path homePath = Paths.get(System.getProperty("user.home"));
						outputFile = homePath.resolve(targetFile).toString();
					}					
					writer.writeOut(outputFile, paperFormat, isPortrait, includeTOC, isEscapeFieldNames, isOmitArrayElements, true);
				}
				catch (Exception ex)
				{
					callback.apply("Couldn't generate documentation: " + ex.getMessage());
					return;
				}
				callback.apply(writer.isInterrupted() ? "Documentation canceled." : null);
			}
		};

		new Daemon3TThread(writeTask, "Controller:writeTask").start();
		return writer;
	}
	
	public void showDocumentationSuccess(Shell shell, String title, String outputFile)
	{
		// Returns without a dialog if the window has already closed, for example while a long
		// export was still running.
		if (shell.isDisposed())
			return;

		int result = MessageDialogs.openDialog(shell, title, "Documentation file successfully generated.", 
				2, "&OK", "Open file &location", "Open &file",
				true);

		// Button indexes follow the label order: 1 is "Open file location" and 2 is "Open file"; 0
		// (OK) or any other result does nothing.
		if (1 == result)
		{
			final Path fileLocation = Paths.get(outputFile);
			final Path fileParent = fileLocation.getParent();
			
			// getParent() is null for a bare name such as "out.txt", so there is no folder to
			// show.
			if(null == fileParent)
			{
				MessageDialog.openError(shell, title, "Failed to open the file location.");
			}
			else
			{
				if(OperatingSystem.isWindows())
				{
					try
					{
						// Explorer's /select, switch opens the folder with the file highlighted;
						// the path is joined to the switch in one argument.
						Runtime.getRuntime().exec(new String[]{"explorer.exe","/select," + outputFile});
					}
					catch (IOException e)
					{
						MessageDialog.openError(shell, title, e.getMessage());
					}
				}
				else if(OperatingSystem.isMac())
				{
					try
					{
						// On macOS, "open -R" reveals the file in Finder instead of opening it.
						Runtime.getRuntime().exec(new String[]{"open", "-R", outputFile});
					}
					catch (IOException e)
					{
						MessageDialog.openError(shell, title, e.getMessage());
					}
				}
				else
				{
					// On other systems only the parent folder is launched, so the file itself is
					// not highlighted.
					Program.launch(fileParent.toString());
				}
			}
		}
		else if (2 == result)
		{
			// Opens the file with the application the system associates with it.
			Program.launch(outputFile);
		}
	}
	
	public void saveResults(AnalysisResult result, final String path, final String fileName, final Shell shell)
	{
		// The name is built by string concatenation, so a path that already ends in a separator
		// gets a doubled one.
		final String fullName = path + System.getProperty("file.separator") + fileName;
		final Display display = shell.getDisplay();
		
		new Daemon3TThread(new Runnable()
		{
			public void run()
			{
				// Locking on the result keeps two concurrent saves of the same result from
				// interleaving. The path and file name are recorded only after saveToFile
				// succeeds, so a failed save leaves the previous location in place.
				synchronized (result)
				{
					try
					{
						result.saveToFile(fullName);
						result.setPath(path);
						result.setFile(fileName);
					}
					catch (final Exception ex)
					{
						Logger.debug(ex);
						// Once the display is gone, the error is only logged, because no dialog
						// can be shown.
						if (display.isDisposed())
							return;
						
						// Dialogs must be opened on the UI thread, so the error is posted there;
						// the shell is checked again because it may close before the runnable
						// executes.
						display.asyncExec(new Runnable()
						{
							public void run()
							{
								if (shell.isDisposed())
									return;
								MessageDialog.openError(shell, "Save Results",
										"Couldn't save analysis results to " + fullName + "\n\n" + ex.getMessage());
							}
						});
					}
				}
			}
		}, "Controller::saveResults").start();
	}
	
	public void openResults(final String path, final String fileName, final BiConsumer<AnalysisResult, String> callback)
	{
		// Same path-plus-separator construction as saveResults.
		final String fullName = path + System.getProperty("file.separator") + fileName;
		
		new Daemon3TThread(new Runnable()
		{
			public void run()
			{
				AnalysisResult result = null;
				// On success the callback receives the loaded result and this empty string.
				String errMsg = "";
				try
				{
					// Only IllegalArgumentException is turned into an error message; any other
					// exception propagates out of run and the callback is never called.
					result = AnalysisResult.readFromFile(fullName);
				} 
				catch (IllegalArgumentException ex)
				{
					errMsg = ex.getMessage();
				}
				if (result != null)
				{
					// The result remembers where it was loaded from.
					result.setPath(path);
					result.setFile(fileName);
				}
				// Called on the background thread; on a caught failure the result is null and
				// errMsg holds the exception message.
				callback.accept(result, errMsg);
			}
		}, "Controller::openResults").start();
	}
	
	/**
	 * Add a listener for when the toolbar items in 3T are possible to enable
	 * @param enableToolbar
	 */
	public void addToolbarEnabler(Runnable enableToolbar)
	{
		// Only one listener is held; a later call replaces the earlier one.
		this.enableToolbar = enableToolbar;
	}
	
	/**
	 * Request to enable the toolbar items that communicate with the server
	 */
	public void enableToolbarItems()
	{
		// Does nothing until a listener has been registered.
		if (enableToolbar != null)
			enableToolbar.run();
	}
	
	public ConnectionManager getConnectionManager()
	{
		return connectionManager;
	}
	
	public void setShowDocsCallback(TriConsumer<AnalysisResult, Connection, String> cb)
	{
		// The callback is only stored here for subclasses to invoke; this class never calls it.
		this.showDocsCallback = cb;
	}
}
