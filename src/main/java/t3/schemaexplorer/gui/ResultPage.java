/*
 * Builds the SWT panel that shows one schema analysis result: a query/sort/configuration bar on
 * top, a sash that splits a three-column result tree from a ResultInspector detail pane, and a
 * status bar at the bottom with a reconnect button, connection text and timing. A TreeViewer fills
 * the tree through AnalysisResultTreeContentProvider and one label provider per column. Selecting
 * a row passes the node to the inspector, and the inspector calls back to select rows, refresh
 * labels or open documents. Until prepareResults binds a result, `result` is null and Enter,
 * double-click, the popup menu and reconnect do nothing. Opening documents goes through the owning
 * AnalysisTab's controller and connection, and falls back to a reconnect when the tab has no
 * connection.
 */
package t3.schemaexplorer.gui;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.gui.results.ResultInspector;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;

/**
 * This component is responsible for showing a result to the user.
 */
public class ResultPage extends Composite {

	/** Holds the tree to show the results in */
	Tree resultTree;
	
	/** Holds the view for the results */
	private TreeViewer tv;
	/**
	 * Popup menu of the result tree; PopupListener disposes and rebuilds its items each time it is
	 * shown, so they always match the current selection.
	 */
	Menu popupMenu;

	/** Handles and provides the data of the tree */
	private AnalysisResultTreeContentProvider resultContentProvider;

	/**
	 * The instance of the Tab that uses this page.
	 * Holds the main entry points to methods, data and infos like connection status
	 */
	private AnalysisTab analysisTab;

    /**
     * Shows the result's end timestamp and its duration in seconds; filled by prepareResults.
     */
    private Label timestamp;

    /**
     * Disposed by the dispose listener registered in the constructor when non-null, because SWT
     * fonts hold OS resources that are not released together with the widget.
     */
    private Font propBoldTitle = null;

    /**
     * Null until prepareResults runs; every user action handler checks it first and returns when
     * it is null.
     */
    AnalysisResult result = null;
    private Text txtQuery;
    private Label lblConnection;
    /**
     * Stops a second reconnect from starting while one is pending; set before the
     * ConnectionManager call and cleared in its callback.
     */
    private boolean isReconnecting = false;
    protected ToolItem tiConnect;
    protected Text txtSort;
    protected Label lblConfigurationInfo;
    private ResultInspector inspector;
    private Composite bottomStatusBar;
    private Composite paramsContainer;

	/**
	 * Constructor.
	 * 
	 * @param parent The Tab-Element that contains this page.
	 */
	ResultPage(AnalysisTab parent) {
		// The page is created inside the tab's pageContainer rather than inside the tab itself,
		// and it shares the tab's focus listener with the tree.
		super(parent.pageContainer, SWT.NONE);
		this.analysisTab = parent;
		addFocusListener(analysisTab.onGainCallGotOverallFocus);
		// One column with no margins or spacing, so the params bar, the sash and the status bar
		// stack edge to edge in the order they are created.
		setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(1).equalWidth(false)
				.spacing(0, 0)
				.margins(0,0)
				.extendedMargins(0, 0, 0, 0)
				.create());

		// Creation order is vertical order in the single-column grid: the params bar first, then
		// the sash, with the status bar created last so it sits at the bottom.
		createParamsInfoBar();

        // put result tree and inspect panel in sashform
        DpiSashForm sashForm = new DpiSashForm(this, SWT.NONE);
        // Grabbing in both directions gives the sash all the height left over by the two bars.
        sashForm.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        // create the tree and ensure proper layout of tree columns
        Composite treePanel = new Composite(sashForm, SWT.NONE);
        // FULL_SELECTION highlights the whole row across all three columns, not just the key cell.
        resultTree = new Tree(treePanel, SWT.BORDER | SWT.FULL_SELECTION);
        resultTree.setHeaderVisible(true);
        resultTree.setLinesVisible(true);
        resultTree.addFocusListener(analysisTab.onGainCallGotOverallFocus);
        TreeColumn col1 = new TreeColumn(resultTree, SWT.NONE);
        col1.setText("Keys");
        TreeColumn col2 = new TreeColumn(resultTree, SWT.NONE);
        col2.setText("Global Probability");
        TreeColumn col3 = new TreeColumn(resultTree, SWT.NONE);
        col3.setText("Type");
        // Widths are split by weight 20:15:12 (47 in total), so 470 pixels of tree width give
        // columns of 200, 150 and 120 pixels. The layout belongs on treePanel, whose only child is
        // the tree.
        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(col1, new ColumnWeightData(20));
        layout.setColumnData(col2, new ColumnWeightData(15));
        layout.setColumnData(col3, new ColumnWeightData(12));
        treePanel.setLayout(layout);

        // add popup menu
        popupMenu = new Menu(resultTree);
        resultTree.setMenu(popupMenu);
        // The menu starts empty; PopupListener fills it on every show.
        popupMenu.addMenuListener(new PopupListener());

        resultTree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {

                // Only Enter opens the containing documents; every other key is ignored.
                if (SWT.CR != e.keyCode) {
                    return;
                }
                if (null == result) {
                    return;
                }

                showContainingDocs();
            }
        });
        resultTree.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Whenever the tree gains focus, the controller re-enables the toolbar items for
                // this tab.
                analysisTab.controller.enableToolbarItems();
            }
        });

        resultTree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent ev) {
                TreeItem[] selItems = resultTree.getSelection();
                // Only the first selected item goes to the inspector. getData holds the element
                // the TreeViewer mapped to the row, and the cast assumes it is an AnalysisNode.
                if (selItems != null && selItems.length > 0) {
                    inspector.updateNode((AnalysisNode) selItems[0].getData());
                }
            }
        });
		resultTree.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (null == result) {
					return;
				}

				showContainingDocs();
			}
		});

        // The viewer wraps the existing tree, and the TreeViewerColumns below bind to the existing
        // TreeColumns, so the header texts and weights set above stay in effect.
        tv = new TreeViewer(resultTree);
        if (OperatingSystem.isWindows()) {
            resultTree.addListener(SWT.MeasureItem, new Listener() {
                public void handleEvent(Event event) {
                }
            });
        }
        TreeViewerColumn tvCol1 = new TreeViewerColumn(tv, col1);
        TreeViewerColumn tvCol2 = new TreeViewerColumn(tv, col2);
        TreeViewerColumn tvCol3 = new TreeViewerColumn(tv, col3);

        resultContentProvider = new AnalysisResultTreeContentProvider();
		tv.setContentProvider(resultContentProvider);

        // Key column: the text is the element's toString shortened by
        // ResultInspector.toShortString. The icon is the collection icon for a top-level document,
        // the field icon for other fields, and for an instance the icon the inherited getImage
        // gives for its type.
        tvCol1.setLabelProvider(new TypeIconTreeLabelProvider() {
            public String getText(Object element) {
                if (element != null) {
                    return ResultInspector.toShortString(element.toString());
                } else {
                    return "";
                }
            }

            public Image getImage(Object element) {
                if (element instanceof FieldNode) {
                    FieldNode fieldNode = (FieldNode)element;
                    if (fieldNode.isTopLevelDocument()) {
                        return iconCollection;
                    } else {
                        return iconField;
                    }
                } else {
                    if (element instanceof InstanceNode) {
                        InstanceNode instance = (InstanceNode)element;
                        return getImage(instance.getType());
                    }
                    return null;
                }
            }
        });

        // Probability column: the node's global probability formatted as a percentage by
        // StringHelpers; elements that are not AnalysisNodes show an empty cell.
        tvCol2.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                if (element instanceof AnalysisNode) {
                    AnalysisNode analysisNode = (AnalysisNode)element;
                    return StringHelpers.toPercentage(analysisNode.getGlobalProbability());
                } else {
                    return "";
                }
            }
        });
        // Type column: the text comes from getFieldType.
        tvCol3.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                if (element != null) {
                    return getFieldType(element);
                } else {
                    return "";
                }
            }
        });

        // init the inspector that provides rich detail information on results
        inspector = new ResultInspector(sashForm, SWT.NONE, new ResultInspector.Listener() {
            // Callbacks from the inspector back into the tree and the controller.
            @Override
            public void selectItem(AnalysisNode node) {
                // Only items the TreeViewer has already created are searched; if the node has
                // none, nothing is selected and the inspector is left as it was. A programmatic
                // select fires no SWT selection event, so the inspector is updated here
                // explicitly.
                findNodeInTree(resultTree.getItems(), node).ifPresent(element -> {
                    resultTree.select(element);
                    inspector.updateNode(node);
                });
            }

            @Override
            public void showSelectedValues(InstanceNode node, ValueQuery query) {
                // Unlike the tree actions, which pass Optional.empty(), this path forwards the
                // inspector's value query so the document view can filter by the selected values.
                showContainingDocs(node, Optional.of(query));
            }

            @Override
            public void updateComment(AnalysisNode node) {
                // Refreshes only this node's row labels, so an edited comment shows without
                // re-running the content provider; null properties means every label is updated.
                tv.update(node, null);
            }
        });

        // Created after the sash so it becomes the bottom row of the grid.
        createBottomStatusBar();

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Releases the bold font when the page is disposed.
                if (propBoldTitle != null) {
                    propBoldTitle.dispose();
                }
            }
        });

        // give the inspector a bit more space
        sashForm.setWeights(new int[] {40, 60});
        // 40:60 gives the inspector the larger share. Remembering is registered against the root
        // shell under this key prefix.
        SwtUtils.enableRememberSashWeights(SwtUtils.getRootShell(getShell()), "SchemaExplorer.ResultPage.sash.", sashForm);
	}

	/**
     * Finds the item relevant for the data element, starting the search at the provided tree items.
     * Does a recursive depth first search.
     */
    private Optional<TreeItem> findNodeInTree(TreeItem[] treeItems, AnalysisNode node) {
        // Matches by identity (==), not equals. Each level is checked first, then each child's
        // items are searched recursively. For a grandchild node, the first pass over the top items
        // fails and the search goes on under each top item. Returns an empty Optional when no
        // created item holds the node.
        TreeItem item = Arrays.stream(treeItems).filter(x -> x.getData() == node).findFirst().orElse(null);
        if (item != null) {
            return Optional.of(item);
        }
        return Arrays.stream(treeItems)
                .map(child -> findNodeInTree(child.getItems(), node))
                .filter(x -> x.isPresent())
                .map(x -> x.get())
                .findAny();
    }

    /**
     * Three-column grid. Row one is "Query:" plus the query text spanning two cells; row two is
     * "Sort:", the sort text and the configuration label. The texts are read-only and are filled
     * by prepareResults.
     */
    protected void createParamsInfoBar() {
        // create query params info bar
        paramsContainer = new Composite(this, SWT.NONE);
        paramsContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL).grab(true, false)
                .create());
        paramsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(3).equalWidth(false).margins(0, 0)
                .spacing(2, 5).extendedMargins(3, 3, 5, 5)
                .create());

        Label lblQuery = new Label(paramsContainer, SWT.NONE);
        lblQuery.setText("Query:");
        lblQuery.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER).grab(false, false)
                .create());

        txtQuery = new Text(paramsContainer, SWT.BORDER | SWT.READ_ONLY);
        txtQuery.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(2, 1)
                .grab(true, false)
                .create());

        Label lblSort = new Label(paramsContainer, SWT.NONE);
        lblSort.setText("Sort:");
        lblSort.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

        txtSort = new Text(paramsContainer, SWT.BORDER | SWT.READ_ONLY);
        txtSort.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER).grab(true, false)
                .create());

        lblConfigurationInfo = new Label(paramsContainer, SWT.NONE);
        lblConfigurationInfo.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER).grab(false, false)
                .create());
    }

    /**
     * Five columns for exactly five children (toolbar, connection label, separator, clock icon,
     * timestamp), which keeps everything on one row. Only the connection label grabs spare width.
     */
    private void createBottomStatusBar() {
        bottomStatusBar = new Composite(this, SWT.BORDER);
        bottomStatusBar.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .create());
        bottomStatusBar.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(5).equalWidth(false)
                .spacing(5, 0).margins(0, 0)
                .extendedMargins(0, 0, 2, 2)
                .create());

        ToolBar toolBar = new ToolBar(bottomStatusBar, SWT.FLAT);
        tiConnect = new ToolItem(toolBar, SWT.NONE);
        tiConnect.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
        tiConnect.setToolTipText("Reconnect");
        tiConnect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                reconnect();
            }
        });

        lblConnection = new Label(bottomStatusBar, SWT.NONE);
        lblConnection.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        // Double-clicking the connection text starts the same reconnect as the toolbar button.
        lblConnection.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                reconnect();
            }
        });

        Label lblSep = new Label(bottomStatusBar, SWT.SEPARATOR | SWT.VERTICAL);
        // The hint fixes the vertical separator at 8 by 16 so it does not stretch with the bar.
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, 16)
                .align(SWT.CENTER, SWT.CENTER)
                .grab(false, false)
                .create());

        Label clockImage = new Label(bottomStatusBar, SWT.NONE);
        clockImage.setImage(ImageSource.getImage("/t3/utils/fc/se/16x16/clock.png"));

        timestamp = new Label(bottomStatusBar, SWT.NONE);
        timestamp.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .create());
    }

    /**
     * Needs a result, because the connection id and the label in the confirm dialog come from it;
     * also returns while a reconnect is pending. After the user confirms, the button is disabled
     * until the ConnectionManager callback runs.
     */
    private void reconnect() {
        if (null == result) {
            return;
        }
        if (isReconnecting) {
            return;
        }
        boolean res = MessageDialog.openConfirm(getShell(), "Reconnect to server", "Reconnect to " + result.getConnectionInfo() + " ?");
        if (res) {
            isReconnecting = true;
            tiConnect.setEnabled(false);
            ConnectionManager connMan = analysisTab.controller.getConnectionManager();
            ConnectionManager.RefreshCallback reconnectHandler = new ConnectionManager.RefreshCallback() {

                public void connectionRefreshed(Connection old, Connection refreshed) {
                    // The callback can arrive after the page is closed; touching disposed widgets
                    // would throw, so it returns early.
                    if (isDisposed()) {
                        return;
                    }
                    tiConnect.setEnabled(true);
                    isReconnecting = false;
                    // Treated as a failure when there is no connection or it has no client; the
                    // message uses the connection's short string when one exists.
                    if (refreshed == null || refreshed.getClient() == null) {
                        MessageDialog.openInformation(getShell(), "Reconnect failed", "Could not reconnect to " + (refreshed == null ? "server" : refreshed.getShortString()));
                    } else {
                        // The tab's old connection is closed before the refreshed one is set, then
                        // the tab's parent is redrawn.
                        analysisTab.closeConnection();
                        analysisTab.setConnection(refreshed, false);
                        analysisTab.tabItem.getParent().redraw();
                        MessageDialog.openInformation(getShell(), "Reconnect done", "Successfully connected to " + refreshed.getShortString());
                    }
                    // Runs on success and on failure, so the status label always reflects the
                    // outcome.
                    showConnectionStatus();
                }
            };
            // Connection infos are read first, then the reconnect is requested with the id stored
            // in the result and the callback above.
            connMan.readConnectionInfos(getShell());
            connMan.reconnect(result.getConnectionInfoId(), getShell(), reconnectHandler);
        }

    }

	/**
	 * Returns the textual label to show as the type for the given element.
	 * 
	 * @param element Element to show the field-type for.
	 * 
	 * @return Label as String
	 */
	private static String getFieldType(Object element) {
		// A top-level document shows COLLECTION. Any other field shows MULTIPLE for more than one
		// instance, the single instance's type for exactly one, and an empty string when it has
		// none. For example, a field seen as both string and int shows MULTIPLE.
		if (element instanceof FieldNode) {
			FieldNode fieldNode = (FieldNode)element;
			Collection<InstanceNode> instances = fieldNode.getInstances();
			if (fieldNode.isTopLevelDocument()) {
				return FieldType.COLLECTION.toString();
			} else {
			    if (instances.size() > 1) {
                    return FieldType.MULTIPLE.toString();
                } else if (instances.size() == 1) {
                    return instances.iterator().next().getType().toString();
                }
			}
		} else {
            if (element instanceof InstanceNode) {
                InstanceNode instanceNode = (InstanceNode)element;
                String res = instanceNode.getTypeDisplayString();
                // Element type summaries of arrays get the "Elements: " prefix to set them apart
                // from the field's own type.
                if (instanceNode.isElementTypeSummary()) {
                    res = "Elements: " + res;
                }
                return res;
            }
        }
		return "";
	}

	/**
	 * With no tab connection this only starts the reconnect flow; the user has to trigger the
	 * action again once connected. A null node is ignored.
	 */
	private void showContainingDocs(AnalysisNode node, Optional<ValueQuery> value) {
		if (null == analysisTab.connection) {
			// not connected, offer to be connected
			reconnect();
			return;
		}
		if (node != null) {
			analysisTab.controller.showContainingDocuments(analysisTab.connection, result, node, value);
		}
	}

	/**
	 * Handles double click and Enter in the result-tree.
	 * Shows the documents containing the selected node, or the top level document if nothing is selected.
	 */
	void showContainingDocs() {
		// When nothing is selected, or the selected data is not an AnalysisNode, the result's
		// top-level document is used instead.
		AnalysisNode selectedAnalysisNode = null;
		TreeItem[] selItems = resultTree.getSelection();
		if (selItems.length > 0) {
			Object selData = selItems[0].getData();
			if (selData instanceof AnalysisNode) {
				selectedAnalysisNode = (AnalysisNode)selData;
			} 
		}

		if (null == selectedAnalysisNode && null != result) {
			// use top level document
			selectedAnalysisNode = result.topLevelDoc;
		}
		showContainingDocs(selectedAnalysisNode, Optional.empty());
	}

	/**
	 * Shows the dialog to select and configure the documentation options for the
	 * current result.
	 */
	void showDocumentationDlg() {
        // Opens the documentation options dialog for the current result with the tab's controller.
        DocumentationOptionsDialog docOptDlg = new DocumentationOptionsDialog(getShell(), analysisTab.controller, result);
        docOptDlg.open();
	}

	/**
	 * Implementation of the MenuAdapter to handle the showing of the result-tree 
	 * popup-menu.
	 */
	private class PopupListener extends MenuAdapter {
		/**
		 * Returns before clearing when there is no result. Otherwise the old items are disposed
		 * first; with no selection, or selected data that is not an AnalysisNode, the menu is left
		 * empty.
		 */
		public void menuShown(MenuEvent e) {
			if (null == result) {
				return; // no results = show no menu
			}
			MenuItem[] items = popupMenu.getItems();
			for (int i=0;i<items.length; i++) {
				items[i].dispose();
			}

			TreeItem[] selItems = resultTree.getSelection();

			if (selItems == null || selItems.length < 1) {
                return;
            }

			final Object selData = selItems[0].getData(); 
			
			if (!(selData instanceof AnalysisNode)) {
                return;
            }
			// Every AnalysisNode gets the comment item, followed by a separator.
			MenuItem editCommentItem = new MenuItem(popupMenu, SWT.NONE);
			editCommentItem.setText("Edit Comment (see right pane after clicking)");
			editCommentItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_edit.png"));
			editCommentItem.addSelectionListener(new SelectionAdapter() {
			    public void widgetSelected(SelectionEvent selectionEvent) {
                    inspector.editComments((AnalysisNode) selData);
			    }
			});

			new MenuItem(popupMenu, SWT.SEPARATOR);

			// ArrayInstanceNode is tested first, so an array node gets the array entries even if
			// it would also match a later test in the chain.
			if (selData instanceof ArrayInstanceNode) {
				final ArrayInstanceNode array = (ArrayInstanceNode)selData;

				MenuItem containingDocsItem = new MenuItem(popupMenu, SWT.NONE);
				containingDocsItem.setText("Explore documents with selected field of type " + FieldType.ARRAY.toString());
				containingDocsItem.setImage(ImageSource.getImage("/t3/utils/fc/se/16x16/find-docs.png"));
				containingDocsItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent selectionEvent) {
						showContainingDocs(array, Optional.empty());
					}
				});

				// One extra entry for each element type the array's summaries recorded.
				FieldNode typeSummaries = array.getElementTypeSummaries();
				for (InstanceNode instance : typeSummaries.getInstances()) {
					MenuItem mnItFindElemType = new MenuItem(popupMenu, SWT.NONE);
					mnItFindElemType.setText("... with elements of type " + instance.getType().toString());
					mnItFindElemType.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
					// A final copy per iteration, so each listener opens documents for its own
					// instance.
					final InstanceNode instanceNode = instance;
					mnItFindElemType.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							showContainingDocs(instanceNode, Optional.empty());
						}
					});
				}
			} else if (selData instanceof FieldNode) {
				
				MenuItem containingDocsItem = new MenuItem(popupMenu, SWT.NONE);
				containingDocsItem.setText("Explore documents containing selected field");
				containingDocsItem.setImage(ImageSource.getImage("/t3/utils/fc/se/16x16/find-docs.png"));
				
				containingDocsItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent selectionEvent) {
						showContainingDocs((FieldNode)selData, Optional.empty());
					}
				});
				// Per-type entries appear only when the field has more than one instance; with a
				// single instance the field entry already covers it.
				Collection<InstanceNode> instances = ((FieldNode)selData).getInstances();
				if (instances.size() > 1) {
					for (InstanceNode instance : instances) {
						MenuItem mnItFindElemType = new MenuItem(popupMenu, SWT.NONE);
						mnItFindElemType.setText("... of type " + instance.getType().toString());
						mnItFindElemType.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
						final InstanceNode instanceNode = instance;
						mnItFindElemType.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								showContainingDocs(instanceNode, Optional.empty());
							}
						});
					}
				}
			} else {
				// A plain instance gets a single entry that opens documents for that typed field.
				if (selData instanceof InstanceNode) {
					final InstanceNode instanceNode = (InstanceNode)selData;
					MenuItem mnItFindElemType = new MenuItem(popupMenu, SWT.NONE);
					mnItFindElemType.setText("Explore documents with selected field of type " + instanceNode.getType().toString());
					mnItFindElemType.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
					mnItFindElemType.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							showContainingDocs(instanceNode, Optional.empty());
						}
					});
				}
			}
		}		
	}	

	/**
	 * Takes the AnalysisResult and prepares all fields of the UI to display the data.
	 * 
	 * @param result Result-Data to show to the user.
	 */
	public void prepareResults(AnalysisResult result) {
		// Every label is filled from this result, and the stored reference turns on all the tree
		// actions. A missing query or sort is shown as "{}".
		this.result = result;

		if (result.getQueryBase() != null) {
			txtQuery.setText(result.getQueryBase().toString());
		} else {
			txtQuery.setText("{}");
		}

		if (result.getSortBase() != null) {
            txtSort.setText(result.getSortBase().toString());
        } else {
            txtSort.setText("{}");
        }

		AnalysisLimit limit = result.getLimit();
		String configurationString = "";
		// Error and abort take precedence over the limit. For example, RANDOM_DOCS with 250
		// documents gives "Analyzed 250 randomly sampled documents (array elements included)". A
		// limit matching none of the branches leaves only the bracketed suffix.
		if (result.isError()) {
			configurationString = "An error occurred";
		} else if (result.isAborted()) {
		    configurationString = "Partial results";
        } else if (limit == AnalysisLimit.ALL_DOCS) {
		    configurationString = "Analyzed all " + result.getNumDocsAnalyzed() + " documents";
		} else if (limit == AnalysisLimit.FIRST_DOCS) {
            // Counts above one show the number with "documents"; one or zero shows just
            // "document".
            configurationString = "Analyzed first " + (result.getNumDocsAnalyzed() > 1 ? result.getNumDocsAnalyzed() + " documents" : "document");
        } else if (limit == AnalysisLimit.LAST_DOCS) {
            configurationString = "Analyzed last " + (result.getNumDocsAnalyzed() > 1 ? result.getNumDocsAnalyzed() + " documents" : "document");
        } else if (limit == AnalysisLimit.RANDOM_DOCS) {
            configurationString = "Analyzed " + (result.getNumDocsAnalyzed() > 1 ? result.getNumDocsAnalyzed() + " randomly sampled documents" : "document");
        }
		configurationString += " (array elements " + (result.isOmitArrayElements() ? "omitted" : "included") + ")";
        lblConfigurationInfo.setText(configurationString);
        
        // Both exclude and setVisible are set, so a hidden user icon or label takes no space in
        // the grid, and a shown one gets its space back.
        if (Strings.isNullOrEmpty(result.getUserName())) {
			GridData gridData = (GridData)analysisTab.userImage.getLayoutData();
			gridData.exclude = true;
			analysisTab.userImage.setVisible(false);

			gridData = (GridData)analysisTab.lblUser.getLayoutData();
			gridData.exclude = true;
			analysisTab.lblUser.setVisible(false);
		} else {
			GridData gridData = (GridData)analysisTab.userImage.getLayoutData();
			gridData.exclude = false;
			analysisTab.userImage.setVisible(true);

			gridData = (GridData)analysisTab.lblUser.getLayoutData();
			gridData.exclude = false;
			analysisTab.lblUser.setVisible(true);

			analysisTab.lblUser.setText(result.getUserName());
		}
		analysisTab.lblHost.setText(result.getConnectionInfo());
		analysisTab.lblDB.setText(result.getDatabase());
		analysisTab.lblColl.setText(result.getCollection());

		// Show the timestamp as a double-fraction-digit. Values are converted from ms to s
		double secs = result.getDuration(); 
		secs /= 1000;
		// The duration in milliseconds is divided by 1000 and printed with two decimals, so 1234
		// ms shows as "1.23 s" after the timestamp.
		timestamp.setText(String.format("%1s (%2.2f s)", result.getFormattedEndTimestamp(), secs));

		// ensure the overall ui is eventually resized
		analysisTab.databaseInfoBar.layout(true, true);
		// The texts changed, so the bars are re-laid out, including all nested children, to fit
		// the new sizes.
		paramsContainer.layout(true, true);
		bottomStatusBar.layout(true, true);
		
		// Binds the viewer to the result, selects and reveals the top-level document, and expands
		// it one level so its fields show. The inspector then receives the whole result.
		tv.setInput(result);
		StructuredSelection selection = new StructuredSelection(result.topLevelDoc);
		tv.setSelection(selection, true);
		tv.expandToLevel(result.topLevelDoc, 1);
		inspector.updateResults(result);

		// Updates the status label from the tab's current connection.
		showConnectionStatus();
	}

	/**
	 * Also called from the reconnect callback, hence the disposal check. A connection that is
	 * missing or no longer connected is cleared on the tab with setConnection(null, false), so the
	 * next document request takes the reconnect path.
	 */
	void showConnectionStatus() {
		if (isDisposed()) {
			return;
		}
		String connectionInfo;
		if (analysisTab.connection != null && analysisTab.connection.isConnected()) {
			connectionInfo = "Connected to " + analysisTab.connection.getShortString();
		} else {
			connectionInfo = "Not connected - click server button to the left";
			analysisTab.setConnection(null, false);
		}
        lblConnection.setText(connectionInfo);
	}
	
}
