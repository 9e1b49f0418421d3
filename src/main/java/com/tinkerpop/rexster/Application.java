package com.tinkerpop.rexster;

public class Application {

}
