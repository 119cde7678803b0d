package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.ExtendedAdapter;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.View;
import com.selririx.mvf.parser.beans.screen.BaseScreen;
import com.selririx.mvf.utility.Utility;
import com.selririx.mvf.utility.strategy.table.BaseTableStyle;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The bean which represents CELLSEQUENCE tag and describes cellSequence behavior.
 */
public class cellSequence extends BaseView implements ITableElement
{
    /** Defines HTML element attribute(s) name */
    public static final String DATA_PROVIDER_ATTR = "dataProvider";

    /** The dataProvider attribute*/
    private String dataProvider;

    /** A list of HTML element attribute names */
    private final String[] attributArray = new String[] { DATA_PROVIDER_ATTR };

    /** A screen which contains the table */
    private Screen parentScreen;

    /** The wrapper */
    private LinearLayout cellLayout;

    /** The list with rows */
    private ListView listView;

    /** Row count above which a ListView is used */
    private static final int MAX_CELL_AMOUNT = 2;

    /** Activity */
    private Activity activity;

    /** If need to continue to save the current state of the list */
    private Boolean notSaveListState;
    
    /** Cache color hint of the list */
    private final int LIST_BACK_COLOR = 0xc6cdd5;

    /** The first drawn cell of this cellSequence */
    private BaseView firstView = null;

    /** A list of HTML element row cell */
    private ArrayList<View> cellArray = new ArrayList<View>();

    /** Current element */
    private int currentElement = 0;

    /** Element Count */
    private final int elementCount = 500;

    /** No. of rows in mustache layout */
    private int totalLayoutRows = 0;

    /** The height of one table cell. */
    private int cellHeight = -1;

    /** The number of subelements included into the table */
    private int subElementsCount = 0;

    /** The position new start item */
    private int startElementForUp = 0;

    /** SCROLL_TO_TIMEOUT the time that is spent to drawing items after scroll*/
    private final int SCROLL_TO_TIMEOUT = 110;

    /** TRUE if tables draw list is created */
    private boolean isEmptyCellsDrawn = false;

    /** TRUE if draw() invoked */
    private boolean isDrawMethodCalled = false;

    /** first View position in list view */
    private int lastViewsPosition = -1;

    /** Top offset of the first visible list item */
    private int listViewPosition = -1;

    /** Needed to store last scroll position */
    private int elementScrollY = -1;

    private ExtendedAdapter adapter;

    /** Default constructor */
    public cellSequence()
    {
    }

    /**
     * The listener for the scroll events.
     */
    private class ListScroolListener implements AbsListView.OnScrollListener
    {
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Index of the first visible row, kept so initViewContent can restore it with
            // setSelectionFromTop.
            lastViewsPosition = firstVisibleItem;

            if (listView != null && listView.getChildAt(0) != null)
            {
                // Top of the first child, negative when that row is partly scrolled off; this is
                // the offset given back to setSelectionFromTop.
                listViewPosition = listView.getChildAt(0).getTop();
            }
        }
    }

    /**
     * Method for cloning current object
     * {@see com.selririx.mvf.parser.beans.view.BaseView#clone()}.
     * Creates a new object with an empty cellArray
     *
     * @return The cloned object {@see com.selririx.mvf.parser.beans.view.BaseView}.
     * @throws CloneNotSupportedException
     *      Is being thrown if the class is not implements Cloneable interface.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone() copies the reference to the row list, so the clone gets its own list;
        // otherwise rows added to the clone would appear in the template.
        cellSequence result = (cellSequence) super.clone();
        result.cellArray = new ArrayList<View>();
        return result;
    }

    /**
     * Returns the attribute names of the element.
     */
    @Override
    protected String[] setAttributeArray()
    {
        return attributArray;
    }

    /** Creates an Universal view based on size of data set */
    @Override
    protected android.view.View createView(final Activity activity, final Screen screen)
    {
        android.view.View view = null;

        // Evaluates the data provider to count rows. For example, 3 rows of same-type cells use a
        // ListView, while 2 rows use the LinearLayout.
        if (useListView(screen))
        {
            listView = new ListView(activity);
            listView.setVerticalScrollBarEnabled(false);
            listView.setOnScrollListener(new ListScroolListener());
            listView.setCacheColorHint(LIST_BACK_COLOR);
            view = listView;
        }
        else
        {
            // The existing layout is reused, so repeated calls keep one container.
            if (cellLayout == null)
            {
                cellLayout = new LinearLayout(activity);
                cellLayout.setOrientation(LinearLayout.VERTICAL);
            }

            view = cellLayout;
        }

        try
        {
            // Fill errors are only logged; the view is returned even if partly filled.
            initViewContent(activity, screen);
        }
        catch (MustacheException e)
        {
            Log.e("cellSequence", "Error during initViewContent()");
        }
        catch (IOException e)
        {
            Log.e("cellSequence", "Error during initViewContent()");
        }

        return view;
    }

    /**
     * The default Click Action for cellSequence.
     * {@see com.selririx.mvf.parser.beans.view.BaseView#defaultClickAction()}.
     * Sets listViewPosition and lastViewsPosition fields
     */
    @Override
    public void defaultClickAction()
    {
        if (listView != null)
        {
            if (listView.getChildAt(0) != null)
            {
                listViewPosition = listView.getChildAt(0).getTop();
            }

            // The position is saved on click so a redraw after the action returns to the same row.
            lastViewsPosition = listView.getFirstVisiblePosition();
        }
    }

    /**
     * The draw method of the cellSequence. Method should be called from {@link com.selririx.mvf.parser.beans.screen.BaseScreen} to
     * draw a cellSequence on the screen.
     *
     * @param activity
     *         {@link android.app.Activity} to access information like dimensions
     * @param screen
     *         the screen on which the text will be drawn.
     * @param hashMap
     * @return the android.view that contains the ListView or cellLayout.
     * @throws MustacheException
     * @throws IOException
     */
    @Override
    public android.view.View draw(final Activity activity, final Screen screen, HashMap<Integer, WeakReference<android.view.View>> hashMap)
        throws MustacheException, IOException
    {
        isDrawMethodCalled = true;
        this.activity = activity;
        this.parentScreen = screen;

        // Old child views are removed before the rebuild; currentView must be a ViewGroup here.
        if (currentView != null && currentView.getParent() != null)
        {
            ((ViewGroup)currentView).removeAllViews();
        }

        // Rows are rebuilt from scratch on every draw.
        cellArray.clear();

        clearLocalDatasets();

        android.view.View view = null;

        if (useListView(screen))
        {
            // On a switch to list mode the layout is detached and nulled, so initViewContent takes
            // the adapter path.
            if (cellLayout != null && cellLayout.getParent() != null)
            {
                ((ViewGroup)cellLayout.getParent()).removeView(cellLayout);
                cellLayout = null;
            }

            if (listView == null)
            {
                // createView both builds the ListView and fills it.
                listView = (ListView)createView(activity, screen);
                hideKeyBoard(activity, listView);
            }

            view = listView;

            ((BaseScreen)screen).setCellSequenceList(listView);
        }
        else
        {
            if (cellLayout == null)
            {
                cellLayout = (LinearLayout)createView(activity, screen);
            }

            view = cellLayout;

            cellLayout.removeAllViews();
            setListOfSequences(this);

            // The ListView is dropped in layout mode, so initViewContent fills the LinearLayout
            // instead.
            if (listView != null && listView.getParent() != null)
            {
                ((ViewGroup)listView.getParent()).removeView(listView);
                listView = null;
            }
        }

        continueDraw();

        return view;
    }

    /** Rebuilds the cells around the current element and draws the visible ones */
    private void continueDraw() throws MustacheException, IOException
    {
        // Steps back one block of 500, but not below 0, draws up to 1000 rows, then restores
        // currentElement. For example, 1200 becomes 700 during the fill and 1200 again afterwards.
        currentElement -= getElementCount();
        if (currentElement < 0)
        {
            currentElement = 0;
        }

        initViewContent(activity, parentScreen, 1000);
        currentElement += getElementCount();

        if (getTableStyle().getSctollView() != null)
        {
            drawSubElements(activity, parentScreen);
            // Both calls draw the visible rows at the current scroll offset.
            drawSubElements(activity, parentScreen, getTableStyle().getSctollView().getScrollY());

            // Repeats the visible-row draw 110 ms later against the scroll offset at that time.
            // Runnable.run cannot throw checked exceptions, so they are wrapped.
            getTableStyle().getSctollView().postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        drawSubElements(activity, parentScreen);
                        drawSubElements(activity, parentScreen, getTableStyle().getSctollView().getScrollY());
                    }
                    catch(MustacheException e)
                    {
                        throw new RuntimeException(e);
                    }
                    catch(IOException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }, SCROLL_TO_TIMEOUT);
        }
    }

    /**
     * If a parent cellSequence is invalidated, the subcell sequence might be invalidated too.
     * Method triggers invalidation of its own subviews (CELL) if they are in it's root.
     *
     * @param activity
     *         the current activity.
     */
    public void invalidateSize(Activity activity)
    {
        // do check if the cell sequence is in the visual area
        if (getTableStyle().getSctollView() != null)
        {
            // Only rows within the scroll position plus the display height are resized; every
            // entry must be a cell.
            for (int i = 0; i < cellArray.size(); i++)
            {
                Utility util = new Utility(activity);
                if (((cell)cellArray.get(i)).isCellVisible(getTableStyle().getSctollView().getScrollPosition(), util.getDisplayHeight()))
                {
                    ((cell)cellArray.get(i)).invalidateSize(activity);
                }
            }
        }

        try
        {
            // The whole sequence is then redrawn on the root screen; errors are only printed.
            draw(activity, getRoot(), getRoot().getHashToViewHandler());
        }
        catch (MustacheException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Check if the table contains only same type CELL's
     *
     * @return <code>true</code> if true, <code>false</code> if false
     */
    public boolean isContainsSameTypeCells()
    {
        // The parent must implement ITableElement, or the cast fails.
        return ((ITableElement)getParent()).isContainsSameTypeCells();
    }

    /**
     * Creates the view shown when the data set is empty.
     * @return The text view with the empty list message.
     */
    private android.view.View getViewForEmptyList()
    {
        TextView emptyText = new TextView(activity);
        emptyText.setTextColor(Color.BLACK);
        emptyText.setTextSize(20);
        emptyText.setText("No Data Available");
        emptyText.setGravity(Gravity.CENTER);
        // The empty message takes the size of the parent view.
        emptyText.setLayoutParams(new FrameLayout.LayoutParams(getViewWidth(), getViewHeight()));

        return emptyText;
    }

    /**
     * All mustache variables (except received from cellSequence) left untouched
     * @return The rows of the data provider.
     * @throws MustacheException In case if error during the parsing.
     */
    private final List<Context> returnDataSet() throws MustacheException, IOException
    {
        // Store data provider for not nested table in other table 
        setProvider(null);

        // The dataProvider attribute is evaluated as a mustache template against the screen
        // context. The result is stored as the provider and used to build the data set.
        String dataCollection = getMustacheTemplateEngineResult(dataProvider, getContext(parentScreen));
        setProvider(dataCollection);

        return getDataSet(dataCollection, parentScreen).getResultAsCollection(parentScreen);
    }

    /**
     * Whether ListView has to be used to display collection items or not.
     *
     * @param screen The concrete screen.
     * @return <b>true</b> if the cells are of the same type and there are more than MAX_CELL_AMOUNT rows.
     */
    private boolean useListView(Screen screen)
    {
        // Store data provider for not nested table in other table
        setProvider(null);

        String dataCollection;

        try
        {
            dataCollection = getMustacheTemplateEngineResult(dataProvider, getContext(screen));
        }
        catch (MustacheException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        setProvider(dataCollection);

        int collectionSize = 0;

        try
        {
            // Checked exceptions are wrapped because this method declares none; a failure ends
            // createView or draw.
            collectionSize = returnDataSet().size();
        }
        catch (MustacheException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        // True only for same-type cells and more than 2 rows.
        return isContainsSameTypeCells() && collectionSize > MAX_CELL_AMOUNT;
    }

    /**
     * Draws the given row and remembers it as the first view if none is set yet.
     * @param row the {@link BaseView}
     * @return the drawn view of the row.
     * @throws MustacheException In case if error during the parsing.
     * @throws IOException In case if error reading the file.
     */
    private android.view.View drawCellStyle(BaseView row)  throws MustacheException, IOException
    {
        android.view.View newView = row.drawCurrentElement(activity, parentScreen, this.getRoot().getHashToViewHandler());
        String hidden = row.getHidden();

        // Only the first drawn row whose hidden attribute is missing or "1" is kept. It stays
        // until a fill starts again at element 0.
        if ((hidden == null || "1".equals(hidden.trim())) && firstView == null)
        {
            firstView = row;
        }

        return newView;
    }

    /**
     * Method draws an empty cells that would then fill with actual data on the next draw.
     * @param cell The cell to use as a sample for data in cell layout.
     * @param parentContext The context joined to the row context
     * @param dataSet The collection with data to display.
     * @param i Index of the row in the data set.
     * @return The empty cells
     * @throws CloneNotSupportedException
     */
    private final BaseView drawEmptyCells(final View cell, Context parentContext, final List<Context> dataSet, final int i) throws CloneNotSupportedException
    {
        // get empty cell from cell template
        // Each row gets its own clone of the template, carrying the row context joined with
        // parentContext.
        BaseView cellElement = (BaseView) ((BaseView)cell).clone();
        cellElement.setContext(dataSet.get(i).join(parentContext));
        return cellElement;
    }

    /**
     * Fully draws only rows inside the visible span, but recomputes the size of every row.
     */
    private void drawInnerCells(int scrollY, int screenHeight) throws MustacheException, IOException
    {
        //Parse visible cell
        for (int i = 0; i < cellArray.size(); i++)
        {
            //Re-parse current cell only in visible area
            if (((cell)cellArray.get(i)).isCellVisible(scrollY, screenHeight))
            {
                ((cell)cellArray.get(i)).drawSubElements(activity, parentScreen, this.getRoot().getHashToViewHandler());
            }
            ((cell)cellArray.get(i)).invalidateSize(activity);
        }

        //Parse last 3 cells
        if (cellArray.size() > 3)
        {
            for (int i = cellArray.size() - 3; i < cellArray.size(); i++)
            {
                ((cell)cellArray.get(i)).drawSubElements(activity, parentScreen, this.getRoot().getHashToViewHandler());
            }
        }
    }

    /**
     * Fills the list or the cell layout with the rows of the data provider.
     * @param activity The main Activity.
     * @param screen The parent screen.
     * @param maxElement The maximum number of rows to draw.
     * @throws MustacheException
     * @throws IOException
     */
    private void initViewContent(final Activity activity, final Screen screen, final int maxElement) throws MustacheException, IOException
    {
        if (cellLayout != null)
        {
            cellLayout.removeAllViews();
        }
        
        setProvider(null);
        setProvider(getMustacheTemplateEngineResult(dataProvider, getContext(screen)));

        List<Context> dataSet = returnDataSet();
        // hasChild() reports on this count, so it reflects the most recent fill.
        subElementsCount = dataSet.size();
        // -1 makes drawPreviousRecords do nothing until setStartOfElementUp provides a start row.
        startElementForUp = -1;
        boolean scrollUp = false;

        int startElement = currentElement;
        if (currentElement == 0)
        {
            firstView = null;
        }

        // Index of the last row; -1 for an empty data set.
        totalLayoutRows = dataSet.size() - 1;

        int i = 0;
        // While true, drawSubElements runs drawInnerCells only right after draw(); redrawCells
        // clears it.
        isEmptyCellsDrawn = true;
        resetFirstAndLastElements();

        // The adapter path is taken only when a ListView exists and the LinearLayout has been
        // dropped; draw() nulls the unused container to pick the path.
        if (listView != null && cellLayout == null)
        {
            adapter = new ExtendedAdapter(activity, screen, dataSet, getSubViews());
            listView.setAdapter(adapter);

            // The tag must be a Boolean or null. A true tag discards the saved position once and
            // is then reset to false.
            notSaveListState = (Boolean) listView.getTag();

            if (notSaveListState != null && notSaveListState)
            {
                listViewPosition = -1;
                lastViewsPosition = -1;

                notSaveListState = false;
                listView.setTag(notSaveListState);
            }
            else if (listViewPosition != -1 && lastViewsPosition != -1)
            {
                // Restores the first visible row and its pixel offset recorded by the scroll
                // listener or the click action.
                listView.setSelectionFromTop(lastViewsPosition, listViewPosition);
            }

            if (dataSet.size() == 0)
            {
                cellLayout.addView(getViewForEmptyList());
            }
        }
        else
        {
            if (cellLayout.getChildCount() >= getElementCount())
            {
                scrollUp = true;
            }

            for (Context dataContext : dataSet)
            {
                for (View container : getSubViews())
                {
                    try
                    {
                        // Each sub view acts as a template that is cloned per row, so one data row
                        // may add several cells.
                        final BaseView cell = drawEmptyCells(container, dataContext, dataSet, i);

                        if (scrollUp && currentElement != 0)
                        {
                            cellArray.remove(0);
                            cellLayout.removeViewAt(0);
                        }

                        android.view.View subView = cell.draw(activity, screen, screen.getHashToViewHandler());
                        cellLayout.addView(subView);
                        cellArray.add(cell);                       
                    }
                    catch (CloneNotSupportedException e)
                    {
                        throw new RuntimeException(e);
                    }
                }

                // startElement grows by one per row, so the loop stops after maxElement rows. With
                // 1000, at most rows 0 to 999 of the data set are drawn.
                if (startElement == currentElement + maxElement - 1)
                {
                    break;
                }

                i++;
                startElement++;
            }

            if (getTableStyle().getSctollView() != null)
            {
                if (scrollUp)
                {
                    getTableStyle().getSctollView().scrollTo(0, getTableStyle().getSctollView().getScrollY() - getCellHeight() * maxElement);
                }

                drawSubElements(activity, screen, getTableStyle().getSctollView().getScrollY());
            }
        }
    }

    /**
     * Computed once from the first sub view's height converted to pixels, then cached; -1 marks it
     * as not yet computed. The first sub view must be a cell.
     */
    private int getCellHeight()
    {
        if (cellHeight == -1)
        {
            Utility util = new Utility(activity);
            cellHeight = Utility.calculatePixilPosition(activity, util.getDisplayHeight(), ((cell) getSubViews().get(0)).getHeight());
        }

        return cellHeight;
    }

    /** Resets the first and last table elements if they belong to this cellSequence */
    private void resetFirstAndLastElements()
    {
        // Reset for CELL to correct choose last element
        if (getLastElement() != null && ((cell) getLastElement()).getParent() == this)
        {
            ((cell) getLastElement()).drawSimpleBackground(activity);
            setLastElement(null);
        }

        // Reset for CELL to correct choose first element
        if (getFirstElement() != null && ((cell) getFirstElement()).getParent() == this)
        {
            ((cell) getFirstElement()).drawSimpleBackground(activity);
            setFirstElement(null);
        }
    }

    /** Redraws the cells after a short delay */
    private void redrawCells(final int yScrollPosition, final int screenHeight)
    {
        getTableStyle().getSctollView().postDelayed(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Clearing the flag lets later drawSubElements calls draw the inner cells at
                    // once.
                    isEmptyCellsDrawn = false;
                    drawInnerCells(yScrollPosition, screenHeight);

                }
                catch (MustacheException e)
                {
                    throw new RuntimeException(e);
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }, 50);
    }

    /**
     * @return The first visible position and the top offset of the list.
     */
    public int getListViewCurrentPosition()[]
    {
        return new int[] {lastViewsPosition, listViewPosition};
    }

    /**
     * Passing -1 for either value prevents the restore in initViewContent.
     */
    public void setListViewLastposition(int lastViewsPosition, int listViewPosition)
    {
        this.lastViewsPosition = lastViewsPosition;
        this.listViewPosition = listViewPosition;
    }

    /** {@inheritDoc} */
    public BaseTableStyle getTableStyle()
    {
        // Null when there is no parent or the parent is not a table element; callers here use the
        // result without a check.
        return getParent() != null && getParent() instanceof ITableElement ? ((ITableElement)getParent()).getTableStyle() : null;
    }

    /** {@inheritDoc} */
    public ITableElement getFirstElement()
    {
        return (getParent() instanceof ITableElement) ? ((ITableElement)getParent()).getFirstElement() : null;
    }

    /** {@inheritDoc} */
    public void setFirstElement(ITableElement newElement)
    {
        if (getParent() instanceof ITableElement)
        ((ITableElement)getParent()).setFirstElement(newElement);
    }

    /**{@inheritDoc} */
    public ITableElement getLastElement()
    {
        return (getParent() instanceof ITableElement) ? ((ITableElement)getParent()).getLastElement() : null ;
    }

    /** {@inheritDoc} */
    public void setLastElement(ITableElement newElement)
    {
        if (getParent() instanceof ITableElement)
        ((ITableElement)getParent()).setLastElement(newElement);
    }

    /**{@inheritDoc} */
    public int getLastElementPositionY()
    {
        return (getParent() instanceof ITableElement) ? ((ITableElement)getParent()).getLastElementPositionY() : -1;
    }

    /**{@inheritDoc} */
    public void putLastElementHeight(int height, Boolean firstClear)
    {
        if (getParent() instanceof ITableElement)
        ((ITableElement)getParent()).putLastElementHeight(height, firstClear);
    }

    @Override
    public void setListOfSequences(View view)
    {
        // A parent is required.
        getParent().setListOfSequences(view);
    }

    @Override
    public boolean hasChild()
    {
        return subElementsCount > 0;
    }

    @Override
    public void initViewContent(Activity activity, Screen screen) throws MustacheException, IOException
    {
        // Fills up to 500 rows, the same as one block.
        initViewContent(activity, screen, getElementCount());
    }

    /** Draws the previous block of rows above the current ones.*/
    public void drawPreviousRecords() throws MustacheException, IOException
    {
        // A negative start, the value initViewContent leaves, means there is no earlier block to
        // draw.
        if (startElementForUp < 0)
        {
            return;
        }

        currentElement -= getElementCount();
        List<Context> result = returnDataSet();
        int startElement = startElementForUp;

        totalLayoutRows = result.size() - 1;
        Context parentContext = parentScreen.getContext();

        if (startElementForUp == 0)
        {
            firstView = null;
        }

        int startIndex = startElementForUp;
        int i = 0;
        isEmptyCellsDrawn = true;
        resetFirstAndLastElements();

        while (startIndex < result.size())
        {
            for (View container : getSubViews())
            {
                try
                {
                    // Rows here are joined with the screen context, not the sequence's context.
                    final BaseView cell = drawEmptyCells(container, parentContext, result, startIndex);
                    android.view.View subView = drawCellStyle(cell);
                    // The last cell and view are dropped for each one inserted at the top, so the
                    // layout keeps the same number of rows.
                    cellArray.remove(cellArray.size() - 1);
                    cellLayout.removeViewAt(cellLayout.getChildCount() - 1);
                    cellLayout.addView(subView, i);
                    cellArray.add(i, cell);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }

            // Stops after 500 rows counted from startElementForUp.
            if (startElement == startElementForUp + getElementCount() - 1)
            {
                break;
            }

            startElement++;
            startIndex++;
            i++;
        }

        // Shifts the content down by the inserted height. For example, with a cell height of 60
        // that is 60 * 500 = 30000 px.
        getTableStyle().getSctollView().smoothScrollBy(0, getCellHeight() * getElementCount());

        drawSubElements(activity, parentScreen);

        // The new top row gets the top background; the last element is released only if this
        // sequence owns it.
        cell firstElement = (cell) getFirstElement();
        if (firstElement != null)
        {
            firstElement.drawTopBackground(activity);
        }
        if (getLastElement() != null && ((cell) getLastElement()).getParent() == this)
        {
            ((cell) getLastElement()).drawSimpleBackground(activity);
            setLastElement(null);
        }
    }

    private void hideKeyBoard(final Activity activity, final android.view.View view)
    {
        // Hides the soft keyboard on any touch of the list. Returning false leaves the touch to
        // the list so it still scrolls.
        view.setOnTouchListener(new android.view.View.OnTouchListener()
        {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                return false;
            }
        });
    }

    /**
     * Gets the count of subelements inside the table
     * @return The elements count
     */
    public int getElementCount()
    {
        return elementCount;
    }

    public int getTotalLayoutRows()
    {
        return totalLayoutRows;
    }

    public int getStartOfElementUp()
    {
        return startElementForUp;
    }

    public void setStartOfElementUp(int startElement)
    {
        startElementForUp = startElement;
    }

    public int getStartOfElement()
    {
        return currentElement;
    }

    /** Mutator of currentElement. */
    public void setStartOfElement(int selectedElement)
    {
        currentElement = selectedElement;
    }
    
    /**
     * Scrolls to the {@link cell} specified by it's position.
     * @param currentPosition The position of the cell starting from the beginning of the list.
     * @throws MustacheException
     * @throws IOException
     */
    public void scrollToRow(int currentPosition) throws MustacheException, IOException
    {
        // Splits the absolute position into a block of 500 and an offset inside it. For example,
        // 1234 gives block 2 and offset 234.
        int posScroolToStart = currentPosition % getElementCount();
        currentElement = currentPosition / getElementCount();

        // Captured from the scroll view only on the first call; afterwards it holds the target set
        // by the previous call.
        if (elementScrollY == -1)
        {
            elementScrollY = getTableStyle().getSctollView().getScrollY();
        }

        // Rows before the target block in the layout: none for block 0, otherwise one block of
        // 500.
        int startPosition = currentElement == 0 ? currentElement : getElementCount();
        
        // Pixel top of the target row. With cell height 50, position 1234 gives (500 + 234) * 50 =
        // 36700, and position 120 gives 6000.
        int triggerPoint = startPosition * getCellHeight() + posScroolToStart * getCellHeight();
        
        int viewHeight = getTableStyle().getSctollView().getHeight();
        
        drawSubElements(activity, parentScreen, triggerPoint);

        final int newY = getNewYPosition(currentPosition, elementScrollY, triggerPoint, viewHeight);
        // For correctly parsing hidden elements inside cell view
        getTableStyle().getSctollView().setScrollPosition(newY);
        getTableStyle().getSctollView().setScrollToCmdCalled(true);

        elementScrollY = newY;

        // The actual scroll and the redraw at the new offset run 110 ms later on the scroll view's
        // thread.
        getTableStyle().getSctollView().postDelayed(new Runnable()
        {
            public void run()
            {
                getTableStyle().getSctollView().scrollTo(0, newY);

                try
                {
                    drawSubElements(activity, parentScreen, newY);
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }

        }, SCROLL_TO_TIMEOUT);
    }

    /**
     * Calculates the height of the cellSequence scroll view rect.
     * @return The height of the  scroll view rect.
     */
    public int getViewHeight()
    {
        return ((BaseView) getParent()).getViewHeight();
    }

    /**
     * Calculates the width of the cellSequence scroll view rect.
     * @return The width of the  scroll view rect.
     */
    public int getViewWidth()
    {
        return ((BaseView) getParent()).getViewWidth();
    }

    /**
     * Draw only visible subelements of the cells at the current scroll position.
     * @param activity The main Activity.
     * @param parentScreen The parent screen.
     * @throws MustacheException In case if error during the parsing.
     * @throws IOException In case if error reading the file.
     */
    public void drawSubElements(Activity activity, Screen parentScreen) throws MustacheException, IOException
    {
        drawSubElements(activity, parentScreen, getTableStyle().getSctollView().getScrollY());
    }

    public void drawSubElements(Activity activity, Screen parentScreen, int triggerPoint) throws MustacheException, IOException
    {
        int viewHeight = getTableStyle().getSctollView().getHeight();
        int itemsCount = 0;
        int firstVisibleElementIndex = 0;

        Utility utility = new Utility(activity);
        int cellHeight = getCellHeight();

        // A height of 0 means the scroll view has no size yet, so the display height is used.
        if (viewHeight == 0)
        {
            viewHeight = utility.getDisplayHeight();
        }

        if (cellHeight != 0)
        {
            firstVisibleElementIndex = triggerPoint / cellHeight;
            itemsCount = viewHeight / cellHeight + 1;
        }

        // Negative scroll position
        if (firstVisibleElementIndex < 0)
        {
            firstVisibleElementIndex *= -1;
        }

        if (firstVisibleElementIndex >= cellArray.size())
        {
            firstVisibleElementIndex = cellArray.size() - itemsCount;
        }

        if (firstVisibleElementIndex < 0)
        {
        }

        //Parse cell
        if (!isEmptyCellsDrawn || isDrawMethodCalled)
        {
            drawInnerCells(triggerPoint, utility.getDisplayHeight());
            isDrawMethodCalled = false;
        }

        // A delayed redraw is queued on every call, whether or not the direct draw ran.
        redrawCells(triggerPoint, viewHeight);
    }

    /**
     * Picks the scroll offset that brings row scrollTo into view. Rows from startPos to endPos
     * count as loaded. startPos is 0 while currentElement is below one block of 500, and then
     * endPos is 1000; otherwise endPos is 500. A target outside that range triggers a rebuild and
     * keeps the current offset.
     */
    private int getNewYPosition(int scrollTo, int currentScrollPos, int bounds, int viewHeight)
        throws MustacheException, IOException
    {
        int returnPos = 0;

        int startPos = currentElement;

        if (currentElement - getElementCount() < 0)
        {
            startPos = 0;
        }

        int endPos;

        if (startPos == 0)
        {
            endPos = 2 * getElementCount();
        }
        else
        {
            endPos = getElementCount();
        }

        if (scrollTo >= startPos && scrollTo <= endPos)
        {
            // The row spans bounds to bounds + cellHeight. It is redrawn only if it is not wholly
            // inside the viewport from currentScrollPos to currentScrollPos + viewHeight.
            if ((currentScrollPos > bounds) || (bounds + getCellHeight() > currentScrollPos + viewHeight))
            {
                if (currentScrollPos <= bounds)
                {
                    // A row below the viewport is aligned to its bottom edge. For example, scroll
                    // 1000, view 800, cell 50 and bounds 2000 give 2000 - 800 + 50 = 1250.
                    returnPos = bounds - viewHeight + getCellHeight();
                }
                else
                {
                    // A row above the viewport is aligned to its top edge.
                    returnPos = bounds;
                }

                if (returnPos < 0)
                {
                    returnPos = 0;
                }
            }
            else
            {
                returnPos = currentScrollPos;
            }
        }
        else
        {
            drawFromElement(scrollTo);
            returnPos = currentScrollPos;
        }

        return returnPos;
    }

    private void drawFromElement(int scrollTo) throws MustacheException, IOException
    {
        int elementCount = getElementCount();
        int currentCellIndex;
        int cellOffset;

        // Splits scrollTo into a block index and an offset within the block of 500.
        currentCellIndex = scrollTo / elementCount;
        cellOffset = scrollTo % elementCount;

        if (cellOffset != 0)
        {
            currentCellIndex += 1;
        }

        currentCellIndex -= elementCount;
        currentElement = currentCellIndex;

        // currentElement is clamped to 0 before the layout is refilled with up to 1000 rows.
        if (currentElement < 0)
        {
            currentElement = 0;
        }

        int elementsBeforeActive = currentElement == 0 ? currentElement : elementCount;
        initViewContent(activity, parentScreen, 1000);

        // Scroll target in pixels. In block 0, offset 234 with a cell height of 50 gives 234 * 50
        // = 11700.
        int viewScrollPosition = (elementsBeforeActive * getCellHeight()) +
            ((cellOffset) * getCellHeight());

        getTableStyle().getSctollView().scrollTo(0, viewScrollPosition);

        drawSubElements(activity, parentScreen, viewScrollPosition);

        // Afterwards currentElement is moved on by one block.
        currentElement += elementCount;
    }
}
