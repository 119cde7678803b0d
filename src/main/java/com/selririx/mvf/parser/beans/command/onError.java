package com.selririx.mvf.parser.beans.command;

/**
 * The commands that executeSQL runs when its statement fails, with errorCode and errorMessage in
 * their context.
 */
public class onError extends BaseCommand {
}
