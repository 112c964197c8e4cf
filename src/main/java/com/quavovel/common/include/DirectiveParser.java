/*
 * Base for parsers that read a Response and fill the shared directives list that subclasses build
 * and getDirectives exposes.
 */
package com.quavovel.common.include;

import java.util.LinkedList;
import java.util.List;

public abstract class DirectiveParser
{
   protected List<IDirective> directives = new LinkedList<IDirective>();
   
   public DirectiveParser()
   {
   }
   
   public abstract void parse(Response response);
   
   public List<IDirective> getDirectives()
   {
      return this.directives;
   }
}
