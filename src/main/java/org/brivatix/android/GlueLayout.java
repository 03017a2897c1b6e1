/*
 * Parses layout XML into a tree of nodes and keeps every named node in a map shared across calls.
 * The other lookups depend on that map: property searches a node's children and then its
 * "inherits" templates, and texture follows the first template in each chain to find a file. box
 * works out a screen rectangle recursively, from the parent's box, the node's size and its
 * anchors. Layouts must be added before they are queried, and each call to add accumulates more
 * nodes into the same state.
 */
package org.brivatix.android;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

final class GlueLayout {
    static final class Node {
        final String tag;
        final Map<String,String> attrs = new HashMap<>();
        final List<Node> children = new ArrayList<>();
        Node parent;
        Node(String tag){this.tag=tag;}
        /**
         * Missing attributes come back as an empty string rather than null, so callers test
         * isEmpty.
         */
        String attr(String name){return attrs.getOrDefault(name,"");}
        Node child(String tag){
            for(Node child:children)if(child.tag.equals(tag))return child;
            return null;
        }
        /**
         * Missing, unparsable, NaN, infinite or out-of-range values all yield the default, so
         * "1e9" gives defaultValue.
         */
        float number(String name,float defaultValue){
            try{
                float value=Float.parseFloat(attr(name));
                return Float.isFinite(value)&&Math.abs(value)<=100000f?value:defaultValue;
            }catch(Exception ignore){return defaultValue;}
        }
    }

    static final class Box {
        final float x,y,w,h;
        Box(float x,float y,float w,float h){this.x=x;this.y=y;this.w=w;this.h=h;}
    }

    /**
     * A later node with the same name replaces the earlier entry.
     */
    final Map<String,Node> named=new HashMap<>();
    /**
     * Counts start tags across every add call, so the 30,000 limit is cumulative.
     */
    private int nodes;

    void add(byte[] xml)throws Exception{
        if(xml==null||xml.length>1_048_576)throw new IllegalArgumentException("GlueXML ausente o demasiado grande");
        XmlPullParser parser=Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml),null);
        ArrayDeque<Node> stack=new ArrayDeque<>();
        // nextToken reports DOCDECL events, which next would skip, so a DOCTYPE can be rejected.
        for(int event=parser.getEventType();event!=XmlPullParser.END_DOCUMENT;event=parser.nextToken()){
            if(event==XmlPullParser.DOCDECL)throw new IllegalArgumentException("DOCTYPE no permitido");
            if(event==XmlPullParser.START_TAG){
                // The depth check runs before the push, rejecting any node with more than 64 open
                // ancestors.
                if(++nodes>30_000||stack.size()>64)throw new IllegalArgumentException("Limite de GlueXML");
                Node node=new Node(parser.getName());
                for(int i=0;i<parser.getAttributeCount();i++)node.attrs.put(parser.getAttributeName(i),parser.getAttributeValue(i));
                if(!stack.isEmpty()){node.parent=stack.peek();node.parent.children.add(node);}
                String name=node.attr("name");
                if(!name.isEmpty()){
                    // "$parent" expands to the name of the nearest named ancestor
                    Node parent=node.parent;
                    while(parent!=null&&parent.attr("name").isEmpty())parent=parent.parent;
                    // With no named ancestor, "$parent" becomes empty, so "$parentButton" under
                    // "Main" becomes "MainButton" but alone becomes "Button".
                    if(name.contains("$parent"))name=name.replace("$parent",parent==null?"":parent.attr("name"));
                    node.attrs.put("name",name);
                    named.put(name,node);
                }
                stack.push(node);
            }else if(event==XmlPullParser.END_TAG)stack.pop();
        }
    }

    /**
     * Each lookup gets a fresh visited set, so an "inherits" cycle ends instead of recursing
     * forever.
     */
    Node property(Node node,String tag){return property(node,tag,new HashSet<>());}

    // Looks for a child tag on the node itself, then along its "inherits" templates
    private Node property(Node node,String tag,Set<Node> seen){
        if(node==null||!seen.add(node))return null;
        Node direct=node.child(tag);
        if(direct!=null)return direct;
        // An empty "inherits" splits to one empty name, which is never registered, so the search
        // stops there.
        for(String name:node.attr("inherits").split(",")){
            // The search is depth first and the first match wins; the shared set means a template
            // reached twice is searched once.
            Node found=property(named.get(name.trim()),tag,seen);
            if(found!=null)return found;
        }
        return null;
    }

    String texture(String name){
        Node node=named.get(name);
        Set<Node> seen=new HashSet<>();
        while(node!=null&&seen.add(node)){
            if(!node.attr("file").isEmpty())return node.attr("file");
            // Only the first inherited template is followed; a cycle or a missing file returns an
            // empty string.
            node=named.get(node.attr("inherits").split(",")[0].trim());
        }
        return "";
    }

    Box box(String name,float width,float height){return box(named.get(name),new Box(0,0,width,height),new HashSet<>());}

    private Box box(Node node,Box screen,Set<Node> seen){
        if(node==null)return screen;
        // Each branch gets a copy of seen, so two anchors on the same frame are not a cycle, while
        // chains deeper than 64 are rejected.
        if(!seen.add(node)||seen.size()>64)throw new IllegalArgumentException("Ciclo de anclas en GlueXML");
        Node parent=node.parent;
        while(parent!=null&&!Arrays.asList("Frame","ModelFFX","Button","EditBox","CheckButton").contains(parent.tag))parent=parent.parent;
        // An explicit parent attribute overrides the enclosing frame; an unknown name yields null,
        // so the screen is used.
        if(!node.attr("parent").isEmpty())parent=named.get(node.attr("parent"));
        Box parentBox=parent==null?screen:box(parent,screen,new HashSet<>(seen));
        if("true".equals(node.attr("setAllPoints")))return new Box(parentBox.x,parentBox.y,parentBox.w,parentBox.h);
        Node size=property(node,"Size");
        // Dimensions may sit on Size directly or on its AbsDimension child.
        if(size!=null&&size.child("AbsDimension")!=null)size=size.child("AbsDimension");
        float w=size==null?0:size.number("x",0),h=size==null?0:size.number("y",0);
        Node anchors=property(node,"Anchors");
        if(anchors==null)return new Box(parentBox.x,parentBox.y,w,h);
        // Up to three anchor points per axis: relative position on this frame and absolute target coordinate
        float[] ax=new float[3], ox=new float[3], ay=new float[3], oy=new float[3];
        int xs=0, ys=0;
        for(Node anchor:anchors.children){
            if(!anchor.tag.equals("Anchor"))continue;
            String point=anchor.attr("point"), relative=anchor.attr("relativePoint");
            if(relative.isEmpty())relative=point;
            String relativeTo=anchor.attr("relativeTo");
            if(relativeTo.contains("$parent"))relativeTo=relativeTo.replace("$parent",parent==null?"":parent.attr("name"));
            Box target=relativeTo.isEmpty()?parentBox:box(named.get(relativeTo),screen,new HashSet<>(seen));
            Node offset=anchor.child("Offset");
            if(offset!=null&&offset.child("AbsDimension")!=null)offset=offset.child("AbsDimension");
            float dx=offset==null?anchor.number("x",0):offset.number("x",0);
            float dy=offset==null?anchor.number("y",0):offset.number("y",0);
            // With several anchors, TOP or BOTTOM points constrain only y and LEFT or RIGHT only
            // x; anchors beyond three per axis are ignored.
            if(xs<3&&(anchors.children.size()==1||!(point.equals("TOP")||point.equals("BOTTOM")))){
                ax[xs]=axis(point,true);
                ox[xs++]=target.x+target.w*axis(relative,true)+dx;
            }
            if(ys<3&&(anchors.children.size()==1||!(point.equals("LEFT")||point.equals("RIGHT")))){
                ay[ys]=axis(point,false);
                // The offset is subtracted, so a positive y moves the point toward TOP, because
                // box y grows toward BOTTOM.
                oy[ys++]=target.y+target.h*axis(relative,false)-dy;
            }
        }
        // Two anchors on different sides of an axis determine the extent on that axis
        if(xs>1)for(int i=0;i<xs;i++)for(int j=i+1;j<xs;j++)if(ax[i]!=ax[j])w=(ox[j]-ox[i])/(ax[j]-ax[i]);
        if(ys>1)for(int i=0;i<ys;i++)for(int j=i+1;j<ys;j++)if(ay[i]!=ay[j])h=(oy[j]-oy[i])/(ay[j]-ay[i]);
        // The origin comes from the first anchor: a CENTER point at 200 with w 100 gives x = 200 -
        // 0.5*100 = 150.
        float x=xs==0?parentBox.x:ox[0]-ax[0]*w, y=ys==0?parentBox.y:oy[0]-ay[0]*h;
        // Crossed anchors can give negative extents, which are clamped to zero.
        return new Box(x,y,Math.max(0,w),Math.max(0,h));
    }

    // Fraction along the axis: 0 for LEFT/TOP, 1 for RIGHT/BOTTOM, 0.5 for center
    private static float axis(String point,boolean horizontal){
        // Substring matching lets corner points like TOPRIGHT count on both axes, while CENTER,
        // empty or unknown points give 0.5.
        if(horizontal){
            if(point.contains("LEFT"))return 0;
            if(point.contains("RIGHT"))return 1;
        }else{
            if(point.contains("TOP"))return 0;
            if(point.contains("BOTTOM"))return 1;
        }
        return .5f;
    }
}
