/*
 * Declares one hook that takes no arguments and returns nothing.
 */
package com.selririx.mvf.parser.beans.command;

/**
 * Work that a command does after each of its commands.
 */
public interface ISubCommand {

	void applySubCommand();
}
