package com.selririx.mvf.parser.beans.command;

/**
 * A request that the page of its webView makes with a link to the host named by its id, such as
 * cxn://choose?id=2: its commands run with the link's query values in their context instead of
 * the link loading.
 */
public class screenRequest extends BaseCommand {
}
