/*
 * Tree node for parsed expressions, holding its text, an ordered child list and a parent link.
 * addChild keeps the parent link in step, while setChild only replaces the list entry, so callers
 * moving nodes with it set parents themselves.
 */
package com.iflytek.seclib.acf;

import java.util.LinkedList;

public class Node {
    // 指向父节点的变量
    protected Node  parent;

    // 数据。运算符或方法名；在叶子节点中为参数值；括号分组节点中为null
    protected String      data;

    // 子节点列表
    private LinkedList<Node> children = new LinkedList<Node>();

    /**
     * 构造器
     */
    public Node() {
    }

    /**
     * 构造器
     * @param op 节点中保存的值
     */
    public Node( String op ) {
        this.data = op;
    }    

    public Node getParent() {
        return parent;
    }

    public void setParent( Node parent ) {
        this.parent = parent;
    }

    /**
     * 该方法用于被Leaf覆盖，以便用于返回true.
     */
    public boolean isValue() {
        return false;
    }

    public void addChild( Node child ) {
        this.children.add(child);
        child.setParent(this);
    }

    public void setChild( int i, Node child ) {
        this.children.set(i, child);
    }

    public LinkedList<Node> getChildren() {
        return this.children;
    }

    public Node getChild( int i ) {
        return this.children.get(i);
    }

    public int getChildrenCount() {
        return this.children.size();
    }

    public String getData() {
        return this.data;
    }

    public void setOp( String op ) {
        this.data = op;
    }

    @Override
    public String toString() {
        return toString(1);
    }

    /**
     * Each depth level adds one tab before a child's line, starting with one tab for direct
     * children.
     */
    public String toString( int level ) {
        StringBuffer sb = new StringBuffer();
        sb.append(this.data);

        for (Node node : this.children) {
            sb.append("\n");

            for (int i = 0; i < level; i++)
                sb.append("\t");
            sb.append(node.toString(level + 1));
        }
        return sb.toString();
    }

}
