/*
 * Evaluates one bracket step of a JSON path against an array model, either a list of indexes or a
 * slice. evaluate first validates the model through checkArrayModel, then dispatches on which of
 * the two final operation fields is non-null. Each constructor sets exactly one of them. Index
 * lists and slices are both reduced to a run of concrete indexes that are passed one at a time to
 * handleArrayIndex, so slice bounds are normalised against the array length before each loop.
 */
package com.jayway.jsonpath.internal.path;

import app.layout.UiHelpers;

import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.internal.PathRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayPathToken extends PathToken {
    public static final Logger logger = LoggerFactory.getLogger(ArrayPathToken.class);

    /**
     * Exactly one of these two is non-null; evaluate, getPathFragment and isTokenDefinite rely on
     * that to tell the two kinds of token apart.
     */
    public final ArrayIndexOperation arrayIndexOperation;
    public final ArraySliceOperation arraySliceOperation;

    public ArrayPathToken(ArrayIndexOperation arrayIndexOperation) {
        this.arrayIndexOperation = arrayIndexOperation;
        this.arraySliceOperation = null;
    }

    public ArrayPathToken(ArraySliceOperation arraySliceOperation) {
        this.arraySliceOperation = arraySliceOperation;
        this.arrayIndexOperation = null;
    }



    /**
     * Returns false when the model is null or not an array, or throws PathNotFoundException
     * instead when isUpstreamDefinite() returns true.
     */
    public boolean checkArrayModel(String currentPath, Object model, EvaluationContextImpl ctx) {
        if (model == null) {
            if (isUpstreamDefinite()) {
                throw new PathNotFoundException(UiHelpers.concat("The path ", currentPath, " is null"));
            }
            return false;
        } else if (!ctx.jsonProvider().isArray(model)) {
            if (isUpstreamDefinite()) {
                throw new PathNotFoundException(String.format("Filter: %s can only be applied to arrays. Current context is: %s",
                                                              toString(), model));
            } else {
                return false;
            }
        }
        return true;
    }


    @Override
    public void evaluate(String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {
        // A false result means a null or non-array model on an indefinite path, which is skipped
        // silently rather than reported as an error.
        if (!checkArrayModel(currentPath, model, ctx)) return;
        if (arraySliceOperation != null) {
            evaluateSliceOperation(currentPath, parent, model, ctx);
        } else {
            evaluateIndexOperation(currentPath, parent, model, ctx);
        }
    }

    public void evaluateIndexOperation(String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {
        if (!checkArrayModel(currentPath, model, ctx)) return;
        if (arrayIndexOperation.isSingleIndexOperation()) {
            /*
                When single index is evaluated we can handle the array value in this path
             */
            handleArrayIndex(arrayIndexOperation.indexes().get(0), currentPath, model, ctx);
        } else {
            /*
                when multiple indexes are evaluated we add the array value for each index
             */
            for (int index : arrayIndexOperation.indexes()) {
                handleArrayIndex(index, currentPath, model, ctx);
            }
        }
    }

    public void evaluateSliceOperation(String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {
        if (!checkArrayModel(currentPath, model, ctx)) return;
        // operation ordinals: 0 = from, 1 = to, 2 = between
        switch (arraySliceOperation.operation().ordinal()) {
        case 0:
            sliceFrom(arraySliceOperation, currentPath, parent, model, ctx);
            break;
        case 1:
            sliceTo(arraySliceOperation, currentPath, parent, model, ctx);
            break;
        case 2:
            sliceBetween(arraySliceOperation, currentPath, parent, model, ctx);
            break;
        }
    }

    @Override
    public boolean isTokenDefinite() {
        // Only a single index can yield at most one value; multiple indexes and every slice can
        // yield several, so they make the path indefinite.
        return arrayIndexOperation != null && arrayIndexOperation.isSingleIndexOperation();
    }

    @Override
    public String getPathFragment() {
        // Renders the operation's own text, chosen by whichever field is set.
        if (arrayIndexOperation != null) {
            return arrayIndexOperation.toString();
        }
        return arraySliceOperation.toString();
    }


    public void sliceBetween(ArraySliceOperation arraySliceOperation,
                              String currentPath,
                              PathRef parent,
                              Object model,
                              EvaluationContextImpl ctx) {

        int arrayLength = ctx.jsonProvider().length(model);
        int from = arraySliceOperation.from();
        int to = arraySliceOperation.to();

        // Only the upper bound is clamped here: with length 5, from 1 and to 10, to becomes 5 and
        // indexes 1 to 4 are visited.
        to = Math.min(arrayLength, to);

        // An empty or inverted range, such as from 3 to 3, visits nothing.
        if (from >= to || arrayLength == 0) {
            return;
        }

        logger.debug("Slice between indexes on array with length: {}. From index: {} to: {}. Input: {}", arrayLength, from, to, this.toString());

        for (int currentIndex = from; currentIndex < to ; currentIndex++){
            handleArrayIndex(currentIndex, currentPath, model, ctx);
        }
    }

    public void sliceFrom(ArraySliceOperation arraySliceOperation,
                           String currentPath,
                           PathRef parent,
                           Object model,
                           EvaluationContextImpl ctx) {
        int arrayLength = ctx.jsonProvider().length(model);
        int from = arraySliceOperation.from();

        // A negative start counts from the end: with length 5, from -2 becomes 3 and indexes 3 and
        // 4 are visited; from -10 becomes -5, which the max below raises to 0, so the whole array
        // is visited.
        if (from < 0){
            from = arrayLength + from;
        }
        from = Math.max(0, from);

        logger.debug("Slice from index on array with length: {}. From index: {} to: {}. Input: {}", arrayLength, from, (arrayLength -1), this.toString());

        // Checked after logging; a start at or past the end, such as 5 on a length-5 array, yields
        // no elements.
        if (arrayLength == 0 || from >= arrayLength){
            return;
        }

        for (int currentIndex = from; currentIndex < arrayLength ; currentIndex++){
            handleArrayIndex(currentIndex, currentPath, model, ctx);
        }
    }

    public void sliceTo(ArraySliceOperation arraySliceOperation,
                         String currentPath,
                         PathRef parent,
                         Object model,
                         EvaluationContextImpl ctx) {
        int arrayLength = ctx.jsonProvider().length(model);
        // Returns before reading the bound, so an empty array visits nothing.
        if (arrayLength == 0) {
            return;
        }
        int to = arraySliceOperation.to();


        // A negative end counts from the end and is exclusive: with length 5, to -1 becomes 4 and
        // indexes 0 to 3 are visited; to 10 is clamped to 5 by the next line.
        if (to < 0){
            to = arrayLength + to;
        }
        to = Math.min(arrayLength, to);

        logger.debug("Slice to index on array with length: {}. From index: 0 to: {}. Input: {}", arrayLength, to, this.toString());


        for (int currentIndex = 0; currentIndex < to ; currentIndex++){
            handleArrayIndex(currentIndex, currentPath, model, ctx);
        }
    }
}
