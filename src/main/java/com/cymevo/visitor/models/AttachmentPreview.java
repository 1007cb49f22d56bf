/*
 * Holds one attachment's metadata and display state as a mutable bean whose getters and setters
 * read and write fields directly, with no validation or derived values. It implements
 * Serializable, so instances can go through Java serialization, and every field is a primitive or
 * String, so that works without extra handling.
 */
package com.cymevo.visitor.models;

import java.io.Serializable;

public class AttachmentPreview implements Serializable {

    /**
     * Starts false, and isSelected starts true, so a newly built preview counts as a selected,
     * non-local item until a setter changes them.
     */
    boolean isLocal = false;
    boolean isSelected = true;
    /**
     * Public as well as exposed through getFile_size and setFile_size, so callers can change it
     * either way; it is 0 until set.
     */
    public long file_size;
    String document_thumb_url, document_name, enc_document_id;
    String ext;
    String doc, name, ori_name, doc_id, enc_doc_id, unique_id;
    /**
     * Explicitly null, the same as the other String fields left unset, so getDoc_root returns null
     * until setDoc_root is called.
     */
    String doc_root = null;

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOri_name() {
        return ori_name;
    }

    public void setOri_name(String ori_name) {
        this.ori_name = ori_name;
    }

    public String getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(String doc_id) {
        this.doc_id = doc_id;
    }

    public String getEnc_doc_id() {
        return enc_doc_id;
    }

    public void setEnc_doc_id(String enc_doc_id) {
        this.enc_doc_id = enc_doc_id;
    }

    public String getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public String getDoc_root() {
        return doc_root;
    }

    public void setDoc_root(String doc_root) {
        this.doc_root = doc_root;
    }

    public String getDocument_thumb_url() {
        return document_thumb_url;
    }

    public void setDocument_thumb_url(String document_thumb_url) {
        this.document_thumb_url = document_thumb_url;
    }

    public String getEnc_document_id() {
        return enc_document_id;
    }

    public void setEnc_document_id(String enc_document_id) {
        this.enc_document_id = enc_document_id;
    }

    public String getDocument_name() {
        return document_name;
    }

    public void setDocument_name(String document_name) {
        this.document_name = document_name;
    }
}
