/*
 * Expression-tree node built from a parameter value, distinguished from other nodes because
 * isValue answers true.
 */
package com.iflytek.seclib.acf;

/**
 * 表达式树中的叶子节点，保存参数值
 */
public class Leaf extends Node {

    public Leaf( String value ) {
        super(value);
    }

    @Override
    public boolean isValue() {
        return true;
    }
}
