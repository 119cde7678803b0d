package com.selririx.mvf.parser.beans;

/**
 * A command that acts on the view of its parent once that view is drawn.
 */
public interface PostConditionCommand {
}
