package com.ralsaro.ebox.eclipse.plugin.views;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class HTMLViewer extends JFrame {
    private static final long serialVersionUID = 1L;

    public void displayHtml(String html, String title)
    {
        try{
        JEditorPane editorPane = new JEditorPane("text/html",html);
        setTitle(title);
        // closing the window releases it
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        add(editorPane);
        setVisible(true);
        setSize(1200,600);
        editorPane.setEditable(false);
        editorPane.setHighlighter(null);
        JScrollPane scrollPane = new JScrollPane(editorPane); 
        this.getContentPane().add(scrollPane);
        // the content pane laid out again, on the Swing thread: the pane moved into the scroll pane after the frame was shown
        this.getContentPane().revalidate();
        }
        catch(Exception e){
        e.printStackTrace();
        System.out.println("Some problem has occured"+e.getMessage());
        }
    }
}
