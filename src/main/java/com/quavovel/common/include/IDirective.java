/*
 * Contract for a runnable directive whose execution may be interrupted.
 */
package com.quavovel.common.include;

public interface IDirective
{
   public void execute() throws InterruptedException;
}
