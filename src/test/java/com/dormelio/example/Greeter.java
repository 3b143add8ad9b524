package com.dormelio.example;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * The API that the greeter module provides through Imps and the visitor module looks up.
 */
public interface Greeter extends ImpsAPI
{

    String greet(String name);

}
