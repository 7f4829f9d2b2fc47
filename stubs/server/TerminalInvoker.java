/*
 * Stand-in for the command interface of the maker's native command server library, which cannot
 * be had here. CSTerminal implements it; Server calls it for each command the central system sends.
 */
package server;

public interface TerminalInvoker {

    String getTerminalinfo(String params);

    String monitor(String params);

    String updateMainTerminal(String masterIp, String masterPort, String csno);

    String reboot(String params);

    String updateStoreId(String storeId);

    String showHintDialog(String title, String message, String sureBtnMsg);

    String updateConf(String confStr);
}
