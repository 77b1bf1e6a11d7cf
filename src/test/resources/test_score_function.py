def my_score_function_test(doc):
    return doc.get("age", 0) / 100
