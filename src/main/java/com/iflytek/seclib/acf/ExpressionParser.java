/*
 * Turns a rule expression string into a tree of CheckerMethod objects that call checker methods by
 * reflection. parse scans the string one character at a time into a Node tree, keeping the pending
 * name or value text in a buffer and the insertion point in curNode, then removes unnamed grouping
 * nodes. convertNodeToCheckerMethod walks that tree from the top. getParamInfo turns each child
 * into an argument and recurses back into convertNodeToCheckerMethod for sub-calls. The node's own
 * text then picks the built-in or user method whose signature matches those arguments.
 */
package com.iflytek.seclib.acf;

import com.iflytek.seclib.acf.entity.AcfConfig;
import com.iflytek.seclib.common.InvalidConfigException;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 该类用于解析配置文件里面的检查规则的表达式
 *
 */
public class ExpressionParser {
	
	private static Logger logger = Logger.getLogger(ExpressionParser.class);
   
	/**
	 * 解析检查权限时需要执行的方法的表达式
	 * @param defaultChecker		如果表达式中的方法没有类似Checker.check这样的限定时使用的检查器
	 * @param checkerClasses		供识别表达式的过程中，解析出来的Checker使用
	 */
	public static CheckerMethod parseExpression( String exp, Object defaultChecker, Map<String, Object> checkerClasses ) {
		Node node = parse(exp);
		return convertNodeToCheckerMethod(node, defaultChecker, checkerClasses);
	}
	
    /**
     * 将表达式转换成Node对象
     */
    private static Node parse( String callStr ) {
    	if (callStr == null) {
    		logger.error("The rule checker string should not be null");
    		throw new InvalidConfigException("The configuration is invalid");
    	}
        // textBuf holds the name or value being read, and curNode is where the next call, operator
        // or leaf attaches; parsing starts at an unnamed root that an operator may later claim.
        StringBuffer textBuf = new StringBuffer();
        Node curNode = new Node();
        for (int i = 0; i < callStr.length(); ++i) {
            char c = callStr.charAt(i);
            switch( c ) {
            // The dollar constant is allowed only as the first character of a value, and it is
            // kept in the value text.
            case AcfConstant.EXP_DOLLAR:
                if (textBuf.length() > 0) {
                    throw new RuntimeException("Dollar character should be first at the parameter value");
                }

                textBuf.append(c);
                break;
            // A quote may start a value, or appear later only in a value that began with a quote;
            // the quotes stay in the text.
            case AcfConstant.EXP_SIGNLE_QUOTE:
                if ((textBuf.length() > 0) && (textBuf.charAt(0) != AcfConstant.EXP_SIGNLE_QUOTE)) {
                    throw new RuntimeException("Quote is unpaired");
                }

                textBuf.append(c);
                break;
            // An unnamed current node (root or group) becomes the negation itself; otherwise a
            // negation child is opened and entered, and the closing-parenthesis case climbs past
            // it so it covers just the next call.
            case AcfConstant.EXP_NOT:

                if (curNode.getData() == null) {
                    curNode.setOp(String.valueOf(c));
                } else {
                    Node notNode = new Node();
                    notNode.setOp(String.valueOf(c));
                    curNode.addChild(notNode);
                    curNode = notNode;
                }
                break;

            case AcfConstant.EXP_OR:

                // An unnamed node simply takes the operator, so for a() OR b() the root holds the
                // operator with both calls as its children.
                if (curNode.getData() == null) {
                    curNode.setOp(String.valueOf(c));
                } else {
                    // The whole current subtree becomes the left operand, so '|' groups left to
                    // right: a()|b()|c() gives (a|b)|c. The new node takes the subtree's place
                    // under its parent.
                    Node orNode = new Node();
                    orNode.setOp(String.valueOf(c));
                    wrap(orNode, curNode);
                    curNode = orNode;
                }

                break;

            case AcfConstant.EXP_AND:

                if (curNode.getData() == null) {
                    curNode.setOp(String.valueOf(c));
                } else {
                    Node andNode = new Node();
                    andNode.setOp(String.valueOf(c));
                    // '&' binds tighter than '|'. Under an OR node it takes the last operand, so
                    // a()|b()&c() becomes a|(b&c). Otherwise it wraps the current subtree, in its
                    // place, the same way '|' does.
                    char firstCharOfOpOfCurNode = curNode.getData().charAt(0);
                    if (firstCharOfOpOfCurNode == AcfConstant.EXP_OR) {
                        // The OR node's last child moves under the AND node, which takes its place
                        // at the end of the list; addChild resets that child's parent to the AND
                        // node.
                        andNode.addChild(curNode.getChildren().getLast());
                        curNode.getChildren().removeLast();
                        curNode.addChild(andNode);
                    } else {
                        wrap(andNode, curNode);
                    }
                    curNode = andNode;
                }

                break;

            // Buffered text becomes the call name; with no text the new node is an unnamed group,
            // which an operator may later claim or cleanUpNode removes.
            case AcfConstant.EXP_LEFT_PAR:
                Node newNode = new Node();

                if (textBuf.length() > 0) {
                    newNode.data = textBuf.toString();
                    textBuf.delete(0, textBuf.length());
                }

                curNode.addChild(newNode);
                curNode = newNode;
                break;

            case AcfConstant.EXP_RIGHT_PAR:
                if (textBuf.length() > 0) {
                    Leaf valueNode = new Leaf(textBuf.toString());
                    curNode.addChild(valueNode);
                    textBuf.delete(0, textBuf.length());
                }

                // Closing returns to the node that owns the call, or one level higher when that
                // owner is a negation with a parent: in a() AND NOT b(), curNode goes back to the
                // AND node, not the NOT node.
                Node parent = curNode.getParent();
                if (parent != null) {
                    if ((parent.getData() != null) && (parent.getData().charAt(0) == AcfConstant.EXP_NOT)
                            && (parent.getParent() != null)) {
                        curNode = parent.getParent();
                    } else {
                        curNode = parent;
                    }
                }
                break;

            case AcfConstant.EXP_COMMA:
                // The buffer must hold a value, so a comma at the start of an argument list or
                // right after a closing parenthesis throws.
                if (textBuf.length() > 0) {
                    Leaf valueNode = new Leaf(textBuf.toString());
                    curNode.addChild(valueNode);
                    textBuf.delete(0, textBuf.length());
                } else {
                    throw new RuntimeException("Comma should not be the first character");
                }
                break;

            default:
                // Blanks are dropped only while the buffer is empty, so leading blanks vanish but
                // inner and trailing ones stay in the text.
                if ((textBuf.length() > 0) || (c != AcfConstant.EXP_BLANK)) {
                    textBuf.append(c);
                }
            }
        }

        // Operators may have wrapped the root in new parents, so the real root is found by
        // climbing from where parsing stopped.
        while (curNode.getParent() != null) {
            curNode = curNode.getParent();
        }

        Node result = null;
        // A bare call such as a() leaves an unnamed root with one child, and that child becomes
        // the tree root.
        if ((curNode.getData() == null) && curNode.getChildrenCount() == 1) {
            result = curNode.getChildren().getFirst();
        } else {
            result = curNode;
        }
        cleanUpNode(result);
        return result;
    }

    /**
     * 以wrapper包住node，wrapper占据node在其父节点中的位置
     */
    private static void wrap( Node wrapper, Node node ) {
        // The parent is read first because addChild overwrites node's parent with wrapper, and
        // setChild sets no parent, so wrapper's parent is set by hand.
        Node parent = node.getParent();
        wrapper.addChild(node);
        if (parent != null) {
            parent.setChild(parent.getChildren().indexOf(node), wrapper);
            wrapper.setParent(parent);
        }
    }

    /**
     * 去除多余的节点
     */
    private static void cleanUpNode( Node node ) {
        // Each unnamed grouping child is replaced in place by its only child, which is then looked
        // at again, so nested groups go as well. Named children are
        // recursed into and value leaves are left alone. A group with several children has no
        // operator to apply, so it is rejected.
        for (int i = 0; i < node.getChildrenCount(); ++i) {
            Node child = node.getChild(i);
            if (!child.isValue()) {
                if (child.data == null) {
                    if (child.getChildrenCount() <= 1) {
                        node.setChild(i--, child.getChildren().getLast());
                    } else {
                        throw new RuntimeException("unexpected case");
                    }
                } else {
                    cleanUpNode(child);
                }
            }
        }
    }

   /**
    * 根据Node对象生成相应的CheckerMethod对象
    * @param node				表达式对应的Node树的根节点
    * @param defaultChecker 	默认的检查器
    * @param checkerClasses 	供识别表达式的过程中，解析出来的类使用
    */
    private static CheckerMethod convertNodeToCheckerMethod(Node node, Object defaultChecker, Map<String, Object> checkerClasses) {
        String op = node.getData();

        // The built-in checker serves operators and built-in names; for any other name it is
        // replaced below.
        Object checkerObject = AcfConfig.getProvidedChecker();
        try	{
	        // 根据不同的情况生成CheckerMethod对象
	        Method method;
	        // Arguments come first because the method is looked up by their types; this also
	        // converts every sub-call, so the whole subtree is built here.
	        ParamInfo paramInfo = getParamInfo(node.getChildren(), defaultChecker, checkerClasses);
	        if (String.valueOf(AcfConstant.EXP_AND).equals(op)) {
	            method = checkerObject.getClass().getMethod(AcfConstant.PROVIDED_AND, boolean.class, boolean.class);
	        } else if (String.valueOf(AcfConstant.EXP_OR).equals(op)) {
	            method = checkerObject.getClass().getMethod(AcfConstant.PROVIDED_OR, boolean.class, boolean.class);
	        } else if (String.valueOf(AcfConstant.EXP_NOT).equals(op)) {
	            method = checkerObject.getClass().getMethod(AcfConstant.PROVIDED_NOT, boolean.class);
	        } else if (AcfConstant.PROVIDED_EVERYONE.equals(op)) {
	            method = checkerObject.getClass().getMethod(AcfConstant.PROVIDED_EVERYONE);
	        } else if (AcfConstant.PROVIDED_REDIRECT.equals(op)) {
	            method = checkerObject.getClass().getMethod(AcfConstant.PROVIDED_REDIRECT, String.class);
	        } else if (AcfConstant.PROVIDED_WRITEWARNLOG.equals(op)) {
	        	method = checkerObject.getClass().getMethod(AcfConstant.PROVIDED_WRITEWARNLOG, String.class);
	        } else {
	            // For pkg.RoleChecker.hasRole(admin) the checker class is pkg.RoleChecker and the
	            // method is hasRole(String); a name with no dot goes to defaultChecker.
	            int dotIdx = op.lastIndexOf(".");
	            String methodName;
	            if (dotIdx < 0) {
	                checkerObject = defaultChecker;
	                methodName = op;
	            } else {
	                String checkerName = op.substring(0, dotIdx);
	                // Instances are cached by class name in the caller's map, so each class is
	                // built once per map through its no-argument constructor and shared by the
	                // later expressions using that map.
	                checkerObject = checkerClasses.get(checkerName);
	                if (checkerObject == null) {
	                    Class<?> checkerClass = Class.forName(checkerName);
	                    checkerObject = checkerClass.newInstance();
	                    checkerClasses.put(checkerName, checkerObject);
	                }
	                methodName = op.substring(dotIdx + 1);
	            }
	            // Types must match exactly: value leaves ask for String and sub-calls for boolean,
	            // so hasRole(admin) AND-ed inside another call like f(x, g()) needs f(String,
	            // boolean).
	            method = checkerObject.getClass().getMethod(methodName, paramInfo.types);
	        }
	        return new CheckerMethod(checkerObject, method, paramInfo.values);
        } catch (Exception e) {
        	// Any reflection or lookup failure, including one a nested call already wrapped, is
        	// rethrown with its cause kept.
        	throw new InvalidConfigException("Parse the expression of failed.", e);
        }
        
    }
    
    /**
     * 获取某个节点的参数信息
     */
    private static ParamInfo getParamInfo(LinkedList<Node> childrenOfNode, Object defaultChecker, Map<String, Object> checkerClasses) 
    		throws NoSuchMethodException, SecurityException {
        Object[] params = new Object[childrenOfNode.size()];
        Class[] paramTypes = new Class[childrenOfNode.size()];
        for (int i = 0; i < childrenOfNode.size(); ++i) {
            Node child = childrenOfNode.get(i);
            if (child.isValue()) {
                String value = child.getData();
                paramTypes[i] = String.class;
                // A value with one of the three keyword prefixes becomes a request parameter,
                // cookie or header lookup on the rest of the text; its declared type stays String,
                // so the target method still needs a String parameter there.
                if (value.startsWith(AcfConstant.KW_PARAM)) {
                	Object tmpInstance = AcfConfig.getProvidedChecker();
                    Method tmpMethod = tmpInstance.getClass().getMethod(AcfConstant.PROVIDED_PARAM, String.class);
                    Object[] tempParams = {value.substring(AcfConstant.KW_PARAM.length())};
                    params[i] = new CheckerMethod(tmpInstance, tmpMethod, tempParams);
                } else if (value.startsWith(AcfConstant.KW_COOKIE)) {
                	Object tmpInstance = AcfConfig.getProvidedChecker();
                    Method tmpMethod = tmpInstance.getClass().getMethod(AcfConstant.PROVIDED_COOKIE, String.class);
                    Object[] tempParams = {value.substring(AcfConstant.KW_COOKIE.length())};
                    params[i] = new CheckerMethod(tmpInstance, tmpMethod, tempParams);
                } else if (value.startsWith(AcfConstant.KW_HEADER)) {
                	Object tmpInstance = AcfConfig.getProvidedChecker();
                    Method tmpMethod = tmpInstance.getClass().getMethod(AcfConstant.PROVIDED_HEADER, String.class);
                    Object[] tempParams = {value.substring(AcfConstant.KW_HEADER.length())};
                    params[i] = new CheckerMethod(tmpInstance, tmpMethod, tempParams);
                } else {
                    params[i] = value;
                }
            } else {
                // A nested call counts as a boolean argument.
                paramTypes[i] = boolean.class;
                params[i] = convertNodeToCheckerMethod(child, defaultChecker, checkerClasses);
            }
        }
        
        return new ParamInfo(paramTypes, params);
    }    
}
